/*
 * Imports proxy profiles from subscription payloads and keeps each subscription's stored server
 * list and selection in step with the payload. The update path resolves and filters candidate
 * endpoints, then fetches from each one, trying the local HTTP proxy first where allowed and then
 * a direct connection, all within one deadline. Each response is decrypted if needed and parsed in
 * this order: as decoded share links, as raw share links, then as a custom JSON or WireGuard file.
 * Parsed profiles are mapped onto existing guids by content signature, written one by one, and
 * published in a single list commit that can carry the reselected server. Callers pass a
 * `shouldContinue` predicate that every stage checks, so a cancelled or expired update stops
 * before committing.
 */
package com.belvetec.ang.handler

import android.text.TextUtils
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.account.AccountSubscriptionPolicy
import com.belvetec.ang.account.AccountTrafficMetadataParser
import com.belvetec.ang.account.GatewayEndpointConfig
import com.belvetec.ang.account.GatewayEndpointPolicy
import com.belvetec.ang.account.TrialAccessStore
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isNotNullEmpty
import com.belvetec.ang.fmt.CustomFmt
import com.belvetec.ang.fmt.Hysteria2Fmt
import com.belvetec.ang.fmt.ShadowsocksFmt
import com.belvetec.ang.fmt.SocksFmt
import com.belvetec.ang.fmt.TrojanFmt
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.fmt.VmessFmt
import com.belvetec.ang.fmt.WireguardFmt
import com.belvetec.ang.util.HostSelectionRemark
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.SubscriptionPayloadCipher
import com.belvetec.ang.util.SubscriptionPayloadLimits
import com.belvetec.ang.util.Utils
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.TimeUnit

object AngConfigManager {
    /**
     * Upper bound for a single HTTP attempt. It is shortened further when less time is left before
     * the overall deadline.
     */
    private const val SUBSCRIPTION_ATTEMPT_TIMEOUT_MILLIS = 8_000
    /**
     * Total budget for trying every endpoint and proxy mode of one subscription update.
     */
    private const val SUBSCRIPTION_FAILOVER_TIMEOUT_MILLIS = 45_000

    /**
     * Result of matching new profiles to stored guids. `profilesByGuid` keeps insertion order,
     * which follows the input configs. `publishedGuids` is the list order to commit, and
     * `obsoleteGuids` are previous guids that no new profile reused.
     */
    internal data class ProfileReplacementPlan(
        val profilesByGuid: LinkedHashMap<String, ProfileItem>,
        val publishedGuids: List<String>,
        val obsoleteGuids: Set<String>
    )

    /** Map of share link prefixes to their corresponding parsers */
    private val configFmtParsers: Map<String, (String) -> ProfileItem?> by lazy {
        /**
         * `mapOf` keeps insertion order, and `parseConfig` takes the first parser that returns
         * non-null among prefixes the line starts with. Reordering entries therefore changes which
         * parser wins when several prefixes match the same line.
         */
        mapOf(
            EConfigType.VMESS.protocolScheme to VmessFmt::parse,
            EConfigType.SHADOWSOCKS.protocolScheme to ShadowsocksFmt::parse,
            EConfigType.SOCKS.protocolScheme to SocksFmt::parse,
            "socks4://" to SocksFmt::parse,
            "socks5://" to SocksFmt::parse,
            EConfigType.TROJAN.protocolScheme to TrojanFmt::parse,
            EConfigType.VLESS.protocolScheme to VlessFmt::parse,
            EConfigType.WIREGUARD.protocolScheme to WireguardFmt::parse,
            EConfigType.HYSTERIA2.protocolScheme to Hysteria2Fmt::parse,
            "" to Hysteria2Fmt::parse
        )
    }

    /**
     * Parses a batch of configurations from a server string.
     * @param servers The server string containing multiple configurations.
     * @param subid The subscription ID.
     * @param append Whether to append to existing configurations.
     * @return The number of imported configurations.
     */
    private fun parseBatchConfig(
        servers: String?,
        subid: String,
        append: Boolean,
        expectedAutoSelectionRequestId: String? = null,
        shouldContinue: () -> Boolean = { true }
    ): Int {
        try {
            // A null payload or a cancelled update imports nothing and writes nothing.
            if (servers == null || !shouldContinue()) {
                return 0
            }
            // Any exception from the size check or from the later profile count checks is caught
            // below, and the whole batch then yields 0.
            SubscriptionPayloadLimits.checkText(servers)
            // Read once so that every line is checked against the same remark filter.
            val subItem = MmkvManager.decodeSubscription(subid)
            val parsedConfigs = mutableListOf<ProfileItem>()
            // Duplicate lines are dropped and the order is reversed. `buildProfileReplacementPlan`
            // inserts each guid at the front of the list, so the reversal restores the payload
            // order. Lines A, B, C are parsed as [C, B, A] and published as [A, B, C].
            servers.lines().distinct().reversed().forEach { str ->
                if (!shouldContinue()) return 0
                parseConfig(str, subid, subItem)?.let { config ->
                    parsedConfigs += config
                    // The count is checked as it grows, so an oversized payload is rejected before
                    // all of it is parsed.
                    SubscriptionPayloadLimits.checkProfileCount(parsedConfigs.size)
                }
            }
            return publishParsedSubscriptionProfiles(
                configs = parsedConfigs,
                subid = subid,
                append = append,
                expectedAutoSelectionRequestId = expectedAutoSelectionRequestId,
                shouldContinue = shouldContinue
            )
        } catch (e: Exception) {
            // Logged only. Control falls through to return 0.
            LogUtil.e("com.fluffytunnel.android", "Failed to parse batch config", e)
        }
        return 0
    }

    /**
     * Writes the planned profiles and then commits the new guid list for `subid`. It returns
     * `configs.size` only if every write and the final commit succeed; otherwise it returns 0.
     * When `rawConfigs` is given, it must line up index by index with `configs`, and each raw text
     * is stored alongside its profile.
     */
    private fun publishParsedSubscriptionProfiles(
        configs: List<ProfileItem>,
        subid: String,
        append: Boolean,
        expectedAutoSelectionRequestId: String?,
        shouldContinue: () -> Boolean,
        rawConfigs: List<String>? = null
    ): Int {
        // An empty parse result never replaces the stored list, so a payload with no usable
        // profiles leaves the subscription as it was.
        if (configs.isEmpty() || !shouldContinue()) {
            return 0
        }
        SubscriptionPayloadLimits.checkProfileCount(configs.size)

        val previousGuids = MmkvManager.decodeServerList(subid).toList()
        // Guids whose stored profile no longer decodes are left out of matching, so they cannot be
        // reused and, when replacing, end up obsolete.
        val previousProfiles = previousGuids.mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { guid to it }
        }
        // The selection is only carried over on a full replacement. In append mode, existing guids
        // stay in place, so the selection needs no remapping.
        val expectedSelected =
            if (append) null else MmkvManager.getSelectedServerSnapshot()
        // The selected profile is tracked only if it belongs to this subscription. A selection
        // from another subscription is passed as null and left untouched by the commit.
        val expectedSelectedProfile =
            expectedSelected
                ?.guid
                ?.let { selectedGuid ->
                    previousProfiles.firstOrNull { it.first == selectedGuid }?.second
                }
                ?.takeIf { it.subscriptionId == subid }
        // Stored raw texts are loaded only in raw mode, where they take part in the matching
        // signature.
        val previousRawConfigs =
            rawConfigs?.let { previousGuids.associateWith { guid -> MmkvManager.decodeServerRaw(guid) } }.orEmpty()
        val replacementPlan = buildProfileReplacementPlan(
            configs = configs,
            previousGuids = previousGuids,
            previousProfiles = previousProfiles,
            append = append,
            rawConfigs = rawConfigs,
            previousRawConfigs = previousRawConfigs
        )
        // Indexing `rawConfigs` by entry position relies on each config receiving its own guid, so
        // entry order equals config order. Any cancellation here returns before the list commit.
        replacementPlan.profilesByGuid.entries.forEachIndexed { index, (guid, profile) ->
            if (!shouldContinue()) return 0
            val isStored =
                if (rawConfigs == null) {
                    MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(profile))
                } else {
                    // The raw text is read back and compared before the profile is written. A
                    // profile is therefore only stored next to raw text that is actually in
                    // storage.
                    MmkvManager.encodeServerRaw(guid, rawConfigs[index])
                    MmkvManager.decodeServerRaw(guid) == rawConfigs[index] &&
                        MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(profile))
                }
            // One failed write aborts the import before `commitServerListReplacement` is reached.
            if (!isStored) return 0
        }
        if (!shouldContinue()) return 0

        // Finds which new guid best corresponds to the old selection, usually the reused guid of
        // an unchanged profile.
        val selectedGuid =
            expectedSelectedProfile?.let {
                findMatchedProfileKey(replacementPlan.profilesByGuid, it)
            }
        // A false result makes the whole import count as 0. The expected snapshot and the
        // auto-selection request id are handed over so the commit can compare them with the
        // current state.
        val isReplaced = MmkvManager.commitServerListReplacement(
            subid,
            replacementPlan.publishedGuids,
            replacementPlan.obsoleteGuids,
            if (expectedSelectedProfile != null) expectedSelected else null,
            selectedGuid,
            expectedAutoSelectionRequestId
        )
        return if (isReplaced) configs.size else 0
    }

    /**
     * Reuses previous guids for new profiles with identical content, so an unchanged server keeps
     * its guid across updates. Example: previous g1 holds X and g2 holds Y, and the new configs
     * are [Y, Z]. Y takes g2, Z gets a fresh guid g3, the published order is [g3, g2], and g1 is
     * obsolete. In append mode nothing is reused, and every config gets a new guid placed ahead of
     * the existing list.
     */
    internal fun buildProfileReplacementPlan(
        configs: List<ProfileItem>,
        previousGuids: List<String>,
        previousProfiles: List<Pair<String, ProfileItem>>,
        append: Boolean,
        generateGuid: () -> String = { Utils.getUuid() },
        rawConfigs: List<String>? = null,
        previousRawConfigs: Map<String, String?> = emptyMap()
    ): ProfileReplacementPlan {
        // Raw texts, when present, must pair one-to-one with configs.
        require(rawConfigs == null || rawConfigs.size == configs.size)
        val availableGuidsBySignature = linkedMapOf<String, ArrayDeque<String>>()
        if (!append) {
            previousProfiles.forEach { (guid, profile) ->
                val signature = stableProfileSignature(profile) +
                    rawConfigs?.let { rawProfileSignature(previousRawConfigs[guid]) }.orEmpty()
                availableGuidsBySignature.getOrPut(signature) { ArrayDeque() }.addLast(guid)
            }
        }
        val profilesByGuid = linkedMapOf<String, ProfileItem>()
        val publishedGuids =
            if (append) {
                previousGuids.toMutableList()
            } else {
                mutableListOf()
            }
        configs.forEachIndexed { index, config ->
            val signature = stableProfileSignature(config) +
                rawConfigs?.let { rawProfileSignature(it[index]) }.orEmpty()
            // Each previous guid is handed out at most once. With two identical previous profiles
            // g1 and g2 and three identical new ones, the results are g1, g2 and then a generated
            // guid.
            val guid = availableGuidsBySignature[signature]?.pollFirst() ?: generateGuid()
            // Empty queues are removed, so the later lookups for that signature fall straight to
            // `generateGuid`.
            if (availableGuidsBySignature[signature]?.isEmpty() == true) {
                availableGuidsBySignature.remove(signature)
            }
            // New guids go to the front. In append mode, a previous guid already in the list keeps
            // its position.
            if (guid !in publishedGuids) publishedGuids.add(0, guid)
            profilesByGuid[guid] = config
        }
        val obsoleteGuids =
            if (append) {
                emptySet()
            } else {
                // Only computed when replacing. These are the previous guids that no new profile
                // took over.
                previousGuids.toSet() - profilesByGuid.keys
            }
        return ProfileReplacementPlan(profilesByGuid, publishedGuids, obsoleteGuids)
    }

    /**
     * `createdAtMs` is zeroed so that re-parsing the same content on a later update gives the same
     * signature.
     */
    private fun stableProfileSignature(profile: ProfileItem): String {
        return JsonUtil.toJson(profile.copy(createdAtMs = 0))
    }

    private fun rawProfileSignature(raw: String?): String {
        // A fixed marker stands in for absent raw text. Previous profiles without stored raw text
        // match each other but never match a new profile's hash.
        if (raw == null) return ":missing-raw"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Produces ":" followed by 64 lowercase hex digits for the 32-byte SHA-256 digest.
        return digest.joinToString("", ":", transform = { "%02x".format(it) })
    }

    /**
     * Tries progressively looser criteria to relocate `target` among the new profiles: all of
     * remarks, server, port and password; then remarks alone; then server, port and password; then
     * server and port; then server alone. In each step, the first match in map order wins. If
     * nothing matches, it falls back to the first key, so a non-empty map always yields a guid.
     */
    private fun findMatchedProfileKey(
        keyToProfile: Map<String, ProfileItem>,
        target: ProfileItem?
    ): String? {
        if (keyToProfile.isEmpty()) {
            return null
        }
        if (target == null) {
            return null
        }

        // Remark-based steps are skipped for a blank remark, because `isSameText` never matches
        // blank values.
        if (target.remarks.isNotBlank()) {
            val fullMatchKey =
                keyToProfile.entries.firstOrNull { (_, config) ->
                    isSameText(config.remarks, target.remarks) &&
                        isSameText(config.server, target.server) &&
                        isSameText(config.serverPort, target.serverPort) &&
                        isSameText(config.password, target.password)
                }?.key
            if (fullMatchKey != null) {
                return fullMatchKey
            }
        }

        if (target.remarks.isNotBlank()) {
            val remarksOnlyMatchKey =
                keyToProfile.entries.firstOrNull { (_, config) ->
                    isSameText(config.remarks, target.remarks)
                }?.key
            if (remarksOnlyMatchKey != null) {
                return remarksOnlyMatchKey
            }
        }

        val endpointAndKeyMatch =
            keyToProfile.entries.firstOrNull { (_, config) ->
                isSameText(config.server, target.server) &&
                    isSameText(config.serverPort, target.serverPort) &&
                    isSameText(config.password, target.password)
            }?.key
        if (endpointAndKeyMatch != null) {
            return endpointAndKeyMatch
        }

        val endpointMatch =
            keyToProfile.entries.firstOrNull { (_, config) ->
                isSameText(config.server, target.server) && isSameText(config.serverPort, target.serverPort)
            }?.key
        if (endpointMatch != null) {
            return endpointMatch
        }

        val hostMatch =
            keyToProfile.entries.firstOrNull { (_, config) ->
                isSameText(config.server, target.server)
            }?.key
        if (hostMatch != null) {
            return hostMatch
        }

        // Last resort when nothing resembles the old selection: the first profile in plan order is
        // used.
        return keyToProfile.keys.firstOrNull()
    }

    private fun isSameText(
        left: String?,
        right: String?
    ): Boolean {
        // Blank or null values never count as equal, so two profiles that both lack a password are
        // not matched on that field.
        if (left.isNullOrBlank() || right.isNullOrBlank()) {
            return false
        }
        // Comparison ignores surrounding whitespace and letter case.
        return left.trim().equals(right.trim(), ignoreCase = true)
    }

    /**
     * Parses a custom configuration server string.
     * Supports both a JSON array of full configs and a single config object.
     * @param server The server string.
     * @param subid The subscription ID.
     * @param append Whether to append to existing configs.
     * @return The number of imported configurations.
     */
    private fun parseCustomConfigServer(
        server: String?,
        subid: String,
        append: Boolean,
        expectedAutoSelectionRequestId: String?,
        shouldContinue: () -> Boolean
    ): Int {
        // Handles payloads that are not share links: a JSON array of full configurations, a single
        // full configuration, or a WireGuard .conf file. Raw texts are passed through so the exact
        // JSON or file is stored with each profile.
        if (server == null || !shouldContinue()) return 0
        SubscriptionPayloadLimits.checkText(server)
        // A plain substring check: the payload is treated as full JSON configuration if these
        // three words appear anywhere in it.
        if (server.contains("inbounds")
            && server.contains("outbounds")
            && server.contains("routing")
        ) {
            try {
                // A single JSON object fails to parse as an array. The exception is caught below,
                // and the single-config path then handles the payload.
                val serverList = JsonUtil.fromJson(server, Array<Any>::class.java) ?: arrayOf()
                if (serverList.isNotEmpty()) {
                    SubscriptionPayloadLimits.checkProfileCount(serverList.size)
                    val parsedConfigs = mutableListOf<ProfileItem>()
                    val rawConfigs = mutableListOf<String>()
                    // Reversed for the same front-insertion ordering reason as in
                    // `parseBatchConfig`.
                    serverList.reversed().forEach { srv ->
                        if (!shouldContinue()) return 0
                        val config = CustomFmt.parse(JsonUtil.toJson(srv))
                        if (config != null) {
                            config.subscriptionId = subid
                            config.description = generateDescription(config)
                            parsedConfigs += config
                            // If one element cannot be re-serialised, the whole import returns 0
                            // rather than publishing profiles and raw texts that do not line up.
                            rawConfigs += JsonUtil.toJsonPretty(srv) ?: return 0
                        }
                    }
                    return publishParsedSubscriptionProfiles(
                        configs = parsedConfigs,
                        subid = subid,
                        append = append,
                        expectedAutoSelectionRequestId = expectedAutoSelectionRequestId,
                        shouldContinue = shouldContinue,
                        rawConfigs = rawConfigs
                    )
                }
            } catch (e: Exception) {
                LogUtil.e("com.fluffytunnel.android", "Failed to parse custom config server JSON array", e)
            }

            try {
                // Reached after the array path fails or yields an empty array. An array that
                // published 0 profiles returns before this point.
                val config = CustomFmt.parse(server) ?: return 0
                config.subscriptionId = subid
                config.description = generateDescription(config)
                return publishParsedSubscriptionProfiles(
                    configs = listOf(config),
                    subid = subid,
                    append = append,
                    expectedAutoSelectionRequestId = expectedAutoSelectionRequestId,
                    shouldContinue = shouldContinue,
                    rawConfigs = listOf(server)
                )
            } catch (e: Exception) {
                LogUtil.e("com.fluffytunnel.android", "Failed to parse custom config server as single config", e)
                return 0
            }
        }

        // Only a payload starting exactly with the Interface section and also containing a Peer
        // section is read as a WireGuard file.
        if (server.startsWith("[Interface]") && server.contains("[Peer]")) {
            try {
                val config = WireguardFmt.parseWireguardConfFile(server) ?: return 0
                config.subscriptionId = subid
                config.description = generateDescription(config)
                return publishParsedSubscriptionProfiles(
                    configs = listOf(config),
                    subid = subid,
                    append = append,
                    expectedAutoSelectionRequestId = expectedAutoSelectionRequestId,
                    shouldContinue = shouldContinue,
                    rawConfigs = listOf(server)
                )
            } catch (e: Exception) {
                LogUtil.e("com.fluffytunnel.android", "Failed to parse WireGuard config file", e)
            }
        }
        // Anything unrecognised, or a WireGuard parse that threw, imports nothing.
        return 0
    }

    /**
     * Parses a single configuration entry.
     * @param str The server configuration string.
     * @param subid The subscription ID.
     * @param subItem The subscription item.
     * @return The profile item if successfully parsed, otherwise null.
     */
    private fun parseConfig(
        str: String?,
        subid: String,
        subItem: SubscriptionItem?
    ): ProfileItem? {
        try {
            // Null or empty lines, such as blank lines between share links, are skipped.
            if (str == null || TextUtils.isEmpty(str)) {
                return null
            }
            // The sequence is lazy, so parsers after the first successful one never run on this
            // line.
            val config = configFmtParsers.entries
                .asSequence()
                .filter { (prefix, _) -> str.startsWith(prefix) }
                .mapNotNull { (_, parser) -> parser(str) }
                .firstOrNull() ?: return null
            // Host-selection markers in the remark are taken out and stored as flags, leaving only
            // the display text in `remarks`.
            val hostRemark = HostSelectionRemark.parse(config.remarks)
            config.remarks = hostRemark.displayRemark
            config.lastResort = hostRemark.lastResort
            config.useSystemDnsForEndpoint = hostRemark.useSystemDnsForEndpoint
            // filter profiles by remarks
            if (subItem?.filter.isNotNullEmpty()
                && config.remarks.isNotNullEmpty()
                && !Regex(subItem?.filter ?: "").containsMatchIn(config.remarks)
            ) {
                return null
            }
            config.subscriptionId = subid
            config.description = generateDescription(config)
            return config
        } catch (e: Exception) {
            LogUtil.e("com.fluffytunnel.android", "Failed to parse config", e)
            return null
        }
    }

    /**
     * Updates configurations via all subscriptions.
     * Imports all server configs from active subscriptions.
     * @return The aggregated update result.
     */
    fun updateConfigViaSubAll(): SubscriptionUpdateResult {
        // Subscriptions are updated one after another, each under the lock taken by
        // `updateConfigViaSub`, and their results are summed. An exception escaping the fold
        // discards the partial totals and returns an empty result.
        try {
            return MmkvManager.decodeSubscriptions()
                .fold(SubscriptionUpdateResult()) { result, subscription ->
                    result + updateConfigViaSub(subscription)
                }
        } catch (e: Exception) {
            LogUtil.e("com.fluffytunnel.android", "Failed to update config via all subscriptions", e)
            return SubscriptionUpdateResult()
        }
    }

    /**
     * Updates configurations via a specific subscription.
     * Downloads subscription data from URL and replaces configs for that subscription.
     * @param subscription The subscription cache data.
     * @return The update result.
     */
    fun updateConfigViaSub(subscription: SubscriptionCache): SubscriptionUpdateResult =
        SubscriptionMutationCoordinator.withLock {
            // The lock serialises updates, so two updates never write the same server lists at
            // once.
            updateConfigViaSubLocked(subscription)
        }

    /**
     * Refresh triggered after a failed server selection, bounded by `deadlineNanos`. It returns
     * null when `withLockUntil` gives no result, for example when the lock is not obtained in
     * time. The subscription is re-read inside the lock, so edits or deletions made since the
     * caller's copy are respected.
     */
    internal fun updateConfigAfterFailedSelection(
        subscription: SubscriptionCache,
        requestId: String,
        deadlineNanos: Long,
        shouldContinue: () -> Boolean,
        allowDirectBootstrap: () -> Boolean,
        beforeFetch: (SubscriptionCache) -> Boolean
    ): SubscriptionUpdateResult? =
        SubscriptionMutationCoordinator.withLockUntil(deadlineNanos, shouldContinue) {
            val current =
                MmkvManager.decodeSubscription(subscription.guid)
                    ?: return@withLockUntil SubscriptionUpdateResult(skippedCount = 1)
            val item = SubscriptionCache(subscription.guid, current)
            // `beforeFetch` can veto the fetch. It receives the freshly read copy, not the
            // caller's.
            if (!current.enabled || !shouldContinue() || !beforeFetch(item)) {
                return@withLockUntil SubscriptionUpdateResult(skippedCount = 1)
            }
            updateConfigViaSubLocked(
                subscription = item,
                expectedAutoSelectionRequestId = requestId,
                deadlineNanos = deadlineNanos,
                shouldContinue = { shouldContinue() && System.nanoTime() < deadlineNanos },
                allowDirectBootstrap = allowDirectBootstrap
            )
        }

    /**
     * Returns exactly one counted outcome: skipped (disabled, incomplete or cancelled), failed (no
     * usable endpoint, auth failure, deadline passed, or nothing imported), or success with the
     * number of configs. Endpoints are tried in resolved order, and the first one whose payload
     * imports at least one profile ends the loop.
     */
    private fun updateConfigViaSubLocked(
        subscription: SubscriptionCache,
        expectedAutoSelectionRequestId: String? = null,
        deadlineNanos: Long? = null,
        shouldContinue: () -> Boolean = { true },
        allowDirectBootstrap: (() -> Boolean)? = null
    ): SubscriptionUpdateResult {
        try {
            if (!shouldContinue()) return SubscriptionUpdateResult(skippedCount = 1)
            if (!subscription.subscription.enabled) {
                return SubscriptionUpdateResult(skippedCount = 1)
            }
            if (TextUtils.isEmpty(subscription.guid) ||
                TextUtils.isEmpty(subscription.subscription.remarks) ||
                TextUtils.isEmpty(subscription.subscription.url)
            ) {
                return SubscriptionUpdateResult(skippedCount = 1)
            }
            val configuredEndpoints = GatewayEndpointPolicy.classify(
                SettingsManager.getSubscriptionEndpointCandidates(
                    subscription.guid,
                    subscription.subscription.url
                ),
                GatewayEndpointConfig.cdnBaseUrls
            )
            // The account token is attached only to subscriptions the app itself manages.
            // User-added subscriptions never receive it.
            val accessToken =
                if (SettingsManager.isAppManagedSubscription(subscription.guid, subscription.subscription.url)) {
                    AccountSessionStore.load()?.accessToken
                } else {
                    null
                }
            // Account endpoints may be merged in depending on the token. Each URL is converted to
            // its IDN form, and any endpoint whose conversion throws is dropped rather than
            // failing the update.
            val endpoints = AccountSubscriptionPolicy.resolve(
                configuredEndpoints,
                GatewayEndpointConfig.accountSubscriptions(),
                accessToken
            ).mapNotNull { endpoint -> runCatching { endpoint.copy(url = HttpUtil.toIdnUrl(endpoint.url)) }.getOrNull() }
                .filter {
                    // Non-subscription URLs pass only when the subscription explicitly allows
                    // insecure URLs.
                    Utils.isValidUrl(it.url) &&
                        (subscription.subscription.allowInsecureUrl || Utils.isValidSubUrl(it.url))
                }
            if (endpoints.isEmpty()) return SubscriptionUpdateResult(failureCount = 1)
            // The number of token-bearing endpoints that use the alternate device header. It is
            // compared with the 401 count to decide whether the session should be cleared.
            val cdnUnauthorizedAttempts = endpoints.count {
                it.bearerToken != null && it.cdnSafeDeviceHeader
            }
            var cdnUnauthorizedCount = 0

            LogUtil.i("com.fluffytunnel.android", "Updating subscription: ${subscription.subscription.remarks}")

            val userAgent = subscription.subscription.userAgent
            val httpPort = SettingsManager.getHttpPort()
            val deadline = System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(SUBSCRIPTION_FAILOVER_TIMEOUT_MILLIS.toLong())
            // The shorter of this update's own 45-second budget and any caller deadline applies to
            // all attempts.
            val effectiveDeadline = minOf(deadline, deadlineNanos ?: deadline)

            endpoints.forEachIndexed { index, endpoint ->
                if (!shouldContinue()) return SubscriptionUpdateResult(skippedCount = 1)
                val url = endpoint.url
                // Unauthenticated endpoints try the local HTTP proxy port first and then direct
                // (port 0). Token-bearing endpoints only go direct. Example: with httpPort 10809,
                // the modes are [10809, 0]; with httpPort 0, only [0].
                val proxyModes = if (endpoint.bearerToken == null && httpPort != 0) {
                    listOf(httpPort, 0)
                } else {
                    listOf(0)
                }
                for (port in proxyModes) {
                    if (!shouldContinue()) return SubscriptionUpdateResult(skippedCount = 1)
                    // Gives the remaining time capped at 8 seconds, or null once the effective
                    // deadline has passed. Null ends the update as a failure.
                    val timeout = HttpUtil.boundedTimeoutMillis(
                        deadlineNanos = effectiveDeadline,
                        maxTimeoutMillis = SUBSCRIPTION_ATTEMPT_TIMEOUT_MILLIS
                    ) ?: run {
                        LogUtil.w("com.fluffytunnel.android", "Subscription failover deadline exceeded")
                        return SubscriptionUpdateResult(failureCount = 1)
                    }
                    val response = try {
                        HttpUtil.getUrlResponseWithUserAgent(
                            UrlContentRequest(
                                url = url,
                                timeout = timeout,
                                httpPort = port,
                                userAgent = userAgent,
                                subscriptionHwidHeaderName =
                                    if (endpoint.cdnSafeDeviceHeader) "X-Fluffy-Device" else "X-Hwid",
                                // Every fetch carries the device id, as account requests do; a
                                // mirror gets it under its own header name.
                                includeSubscriptionDeviceHeaders = true,
                                authorizationBearer = endpoint.bearerToken
                            ),
                            allowDirectSubscriptionBootstrap = allowDirectBootstrap?.let {
                                {
                                    // Direct bootstrap is allowed only while the update may still
                                    // continue and the caller's predicate agrees at the moment of
                                    // the request.
                                    shouldContinue() && it()
                                }
                            }
                        )
                    } catch (e: HttpUtil.HttpStatusException) {
                        LogUtil.w(
                            "com.fluffytunnel.android",
                            "Subscription endpoint returned HTTP ${e.statusCode}: ${index + 1}/${endpoints.size}"
                        )
                        // For 401: a token endpoint with the standard header clears the session
                        // and fails at once. A token endpoint with the alternate header adds to
                        // the count. An alternate-header endpoint that is not last moves on to the
                        // next endpoint. Any other 401 ends the update, clearing the session only
                        // if the policy judges the counted 401s sufficient.
                        if (e.statusCode == 401) {
                            if (endpoint.bearerToken != null && !endpoint.cdnSafeDeviceHeader) {
                                AccountSessionStore.clear()
                                return SubscriptionUpdateResult(failureCount = 1)
                            }
                            if (endpoint.bearerToken != null && endpoint.cdnSafeDeviceHeader) {
                                cdnUnauthorizedCount += 1
                            }
                            if (endpoint.cdnSafeDeviceHeader && index < endpoints.lastIndex) break
                            if (AccountSubscriptionPolicy.shouldClearSessionAfterCdnUnauthorized(
                                    cdnUnauthorizedCount,
                                    cdnUnauthorizedAttempts
                                )
                            ) AccountSessionStore.clear()
                            return SubscriptionUpdateResult(failureCount = 1)
                        }
                        // Statuses the policy does not treat as endpoint trouble end the update.
                        // Failover statuses try direct after the proxy, then the next endpoint.
                        if (!GatewayEndpointPolicy.shouldFailOver(e.statusCode)) {
                            return SubscriptionUpdateResult(failureCount = 1)
                        }
                        // After the direct attempt, leave the proxy-mode loop for the next
                        // endpoint.
                        if (port == 0) break
                        continue
                    } catch (e: Exception) {
                        LogUtil.e(
                            "com.fluffytunnel.android",
                            "Subscription endpoint unavailable: ${index + 1}/${endpoints.size}, proxy=${port != 0}",
                            e
                        )
                        // Connection errors yield null, and the `continue` that follows moves on
                        // to the next proxy mode.
                        null
                    } ?: continue
                    if (!shouldContinue()) return SubscriptionUpdateResult(skippedCount = 1)
                    // An empty body tries the next proxy mode. An empty body on the last mode
                    // falls through to the next endpoint.
                    if (response.content.isEmpty()) {
                        continue
                    }
                    // A payload that fails to decrypt is not retried over another proxy mode. The
                    // loop breaks and moves to the next endpoint.
                    val decodedContent = try {
                        SubscriptionPayloadCipher.decryptIfEncrypted(response.content)
                    } catch (error: Exception) {
                        LogUtil.e(
                            "com.fluffytunnel.android",
                            "Invalid FT1 payload from subscription endpoint ${index + 1}/${endpoints.size}",
                            error
                        )
                        break
                    }
                    if (decodedContent.isEmpty()) {
                        continue
                    }
                    SubscriptionPayloadLimits.checkText(decodedContent)
                    // Always a full replacement. If the response came through direct bootstrap,
                    // storage also stops as soon as bootstrap is no longer allowed.
                    val count = parseConfigViaSub(
                        decodedContent,
                        subscription.guid,
                        false,
                        expectedAutoSelectionRequestId = expectedAutoSelectionRequestId,
                        shouldContinue = {
                            shouldContinue() &&
                                (
                                    !response.usedDirectSubscriptionBootstrap ||
                                        allowDirectBootstrap?.invoke() == true
                                )
                        }
                    )
                    // On success, expiry and traffic are taken from the response header. The
                    // traffic snapshot goes to the account session for token requests and to the
                    // trial store otherwise, and the subscription is saved with the new update
                    // time.
                    if (count > 0) {
                        updateSubscriptionUserInfo(
                            subscriptionItem = subscription.subscription,
                            rawHeader = response.subscriptionUserInfo
                        )
                        AccountTrafficMetadataParser.parseSubscriptionUserInfo(
                            response.subscriptionUserInfo
                        )?.let { snapshot ->
                            if (endpoint.bearerToken != null) {
                                AccountSessionStore.updateTraffic(snapshot)
                            } else {
                                TrialAccessStore.save(snapshot)
                            }
                        }
                        subscription.subscription.lastUpdated = System.currentTimeMillis()
                        MmkvManager.encodeSubscription(subscription.guid, subscription.subscription)
                        LogUtil.i(
                            "com.fluffytunnel.android",
                            "Subscription updated: ${subscription.subscription.remarks}, $count configs, endpoint=${index + 1}/${endpoints.size}"
                        )
                        return SubscriptionUpdateResult(configCount = count, successCount = 1)
                    }
                    // A payload that decoded but imported nothing skips the remaining proxy modes
                    // for this endpoint.
                    break
                }
            }
            // Every endpoint was tried without importing anything.
            return SubscriptionUpdateResult(failureCount = 1)
        } catch (e: Exception) {
            LogUtil.e("com.fluffytunnel.android", "Failed to update config via subscription", e)
            return SubscriptionUpdateResult(failureCount = 1)
        }
    }

    /**
     * Parses a semicolon-separated key=value header and stores only `expire`. Example: "upload=5;
     * download=7; expire=123" sets `expireAt` to 123. Keys are matched case-insensitively. Parts
     * without a key before "=" are ignored, and negative or non-numeric expiry values leave
     * `expireAt` unchanged.
     */
    private fun updateSubscriptionUserInfo(
        subscriptionItem: SubscriptionItem,
        rawHeader: String?
    ) {
        if (rawHeader.isNullOrBlank()) return
        val values = rawHeader
            .split(';')
            .mapNotNull { part ->
                val index = part.indexOf('=')
                if (index <= 0) {
                    null
                } else {
                    (part.substring(0, index).trim().lowercase(Locale.ROOT)) to part.substring(index + 1).trim()
                }
            }
        values.firstOrNull { it.first == "expire" }
            ?.second
            ?.toLongOrNull()
            ?.takeIf { it >= 0 }
            ?.let { subscriptionItem.expireAt = it }
    }

    /**
     * Parses configuration content from a subscription source.
     * Attempts to decode the content first, then tries it as multiple configs or custom format.
     * @param server The server content string.
     * @param subid The subscription ID.
     * @param append Whether to append to existing configs.
     * @return The number of imported configurations.
     */
    private fun parseConfigViaSub(
        server: String,
        subid: String,
        append: Boolean,
        expectedAutoSelectionRequestId: String? = null,
        shouldContinue: () -> Boolean = { true }
    ): Int {
        // The first attempt that imports anything wins: decoded text, then the raw text as share
        // links, then the full-config or WireGuard formats.
        if (!shouldContinue()) return 0
        var count = parseBatchConfig(
            Utils.decode(server),
            subid,
            append,
            expectedAutoSelectionRequestId,
            shouldContinue
        )
        if (count <= 0) {
            count = parseBatchConfig(
                server,
                subid,
                append,
                expectedAutoSelectionRequestId,
                shouldContinue
            )
        }
        if (count <= 0) {
            count = parseCustomConfigServer(
                server,
                subid,
                append,
                expectedAutoSelectionRequestId,
                shouldContinue
            )
        }
        return count
    }

    /**
     * Generates a description for the profile item based on server address and port.
     * @param profile The profile item.
     * @return The generated description.
     */
    fun generateDescription(profile: ProfileItem): String {
        val address = profile.server
        val port = profile.serverPort
        // Only returns an empty description when both the address and the port are missing or
        // blank.
        if (address.isNullOrBlank() && port.isNullOrBlank()) {
            return ""
        }

        val maskedAddress = address?.let {
            if (it.contains(":")) {
                // IPv6 address: show first two groups + ":***"
                val groups = it.split(":")
                groups.take(2).joinToString(":", postfix = ":***")
            } else {
                // Other addresses: drop the last group and append ".***"
                val groups = it.split('.')
                groups.dropLast(1).joinToString(".", postfix = ".***")
            }
        } ?: ""

        return "$maskedAddress : ${port ?: ""}"
    }
}
