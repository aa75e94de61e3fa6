/*
 * Wraps MMKV stores opened in multi-process mode, so the UI, the VPN service and the selection
 * worker share settings, profiles, raw links, delay results, per-subscription server lists,
 * subscriptions and hand-off state. Server data is keyed by guid across several stores, and
 * commitServerListReplacement removes a guid from all of them together. The selection carries a
 * revision counter so a writer can detect that it moved since it was read. Automatic-selection
 * requests, VPN start admissions, conditional stops and boot attempts are tracked by ids and
 * epochs in the settings store.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.service.AutoSelectionCacheEntry
import com.belvetec.ang.service.AutomaticSelectionResumePolicy
import com.belvetec.ang.service.BootConnectionPolicy
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The app's storage over MMKV, shared by its processes: settings, server profiles and lists,
 * subscriptions, and the state that the UI, the VPN service and the selection worker hand to each
 * other. That state lives in the settings store, where some callers read its keys directly.
 * Changes that read and then write run under one lock.
 */
object MmkvManager {
    /**
     * Store ids: the profile, raw-link and affiliation stores are keyed by server guid, and the
     * list store by subscription id.
     */
    private const val ID_SETTING = "SETTING"
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE = "PROFILE_FULL_CONFIG"
    private const val ID_SERVER_RAW = "SERVER_RAW"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    /**
     * Each value is a JSON array of server guids.
     */
    private const val ID_SERVER_LIST = "SERVER_LIST"
    /**
     * Keyed by subscription guid, each value is SubscriptionItem JSON.
     */
    private const val ID_SUB = "SUB"
    /**
     * Touched only by clearLegacyBackupData.
     */
    private const val ID_LEGACY_BACKUP = "BACKUP"

    /**
     * Kept in MAIN next to its revision counter, not in settings.
     */
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    /**
     * Incremented on every setSelectServer, even when the guid does not change.
     */
    private const val KEY_SELECTED_REVISION = "SELECTED_SERVER_REVISION"

    /**
     * Reads as true when unset.
     */
    private const val PREF_AUTO_SERVER_SELECTION = "pref_auto_server_selection"
    private const val PREF_AUTO_COUNTRY_ID = "pref_auto_selection_country_id"
    private const val PREF_AUTO_COUNTRY_NAME = "pref_auto_selection_country_name"
    private const val PREF_VARIANT_LOCKED = "pref_manual_location_variant_locked"
    private const val PREF_REQUEST_ID = "pref_auto_selection_request_id"
    /**
     * The saved TestServiceMessage JSON that a restarted worker resumes from.
     */
    private const val PREF_REQUEST = "pref_auto_selection_request"
    /**
     * Wall-clock millis of the last progress mark; a value above 0 means in progress.
     */
    private const val PREF_PROGRESS_AT = "pref_auto_selection_in_progress_at"
    private const val PREF_PROGRESS_OWNER = "pref_auto_selection_progress_owner"
    private const val PREF_DIRECT_BOOTSTRAP = "pref_auto_selection_direct_bootstrap_id"
    private const val PREF_COMMIT_TOKEN = "pref_auto_selection_commit_token"
    private const val PREF_CACHE_PREFIX = "pref_auto_selection_cache_"
    private const val PREF_LAST_SUCCESS_PREFIX = "pref_auto_selection_last_success_"
    /**
     * The id of the start command currently admitted.
     */
    private const val PREF_ADMISSION = "pref_vpn_mutation_admission_id"
    private const val PREF_CONNECTION_REQUESTED = "pref_vpn_connection_requested"
    /**
     * Millis when a conditional stop was claimed; a value above 0 means a stop is pending.
     */
    private const val PREF_CONDITIONAL_STOP_AT = "pref_conditional_vpn_stop_at"
    /**
     * The boot count last reconciled, -1 when never recorded.
     */
    private const val PREF_BOOT_EPOCH = "pref_vpn_boot_epoch"
    /**
     * The boot count for which a connect-on-boot attempt was claimed.
     */
    private const val PREF_BOOT_ATTEMPT = "pref_boot_connection_attempt_epoch"
    /**
     * The boot count in which the user stopped the VPN.
     */
    private const val PREF_EXPLICIT_STOP_BOOT = "pref_vpn_explicit_stop_epoch"
    private const val PREF_CONNECT_ON_BOOT = "pref_connect_on_boot"
    private const val PREF_ROUTING_RULESET = "pref_routing_ruleset"

    /**
     * A JVM monitor: it orders read-then-write steps within this process only, not across
     * processes sharing the stores.
     */
    private val lock = Any()

    /** The selection as seen by a reader; the revision changes with every write of it. */
    data class SelectedServerSnapshot(val guid: String, val revision: Long)

    /** Measured facts about a server. */
    data class ServerAffiliationInfo(val testDelayMillis: Long = 0L)

    // Opened on each use: MMKV keeps its own instance per id, and a re-initialised root must win.
    private fun store(id: String): MMKV = MMKV.mmkvWithID(id, MMKV.MULTI_PROCESS_MODE)
    private fun settings() = store(ID_SETTING)

    /**
     * A missing key and JSON that fails to parse both give null, so a corrupt entry reads as
     * absent.
     */
    private fun <T> MMKV.decodeJson(key: String, cls: Class<T>): T? =
        decodeString(key, null)?.let { runCatching { JsonUtil.fromJson(it, cls) }.getOrNull() }

    //region settings

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settings().decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settings().decodeBool(key, defaultValue)

    fun decodeSettingsInt(key: String, defaultValue: Int): Int = settings().decodeInt(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settings().decodeLong(key, defaultValue)

    fun decodeSettingsFloat(key: String, defaultValue: Float): Float = settings().decodeFloat(key, defaultValue)

    /** A copy the caller may edit. */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? =
        settings().decodeStringSet(key, null)?.toMutableSet()

    /** A null value removes the key. */
    fun encodeSettings(key: String, value: String?): Boolean = settings().encode(key, value)
    fun encodeSettings(key: String, value: Int): Boolean = settings().encode(key, value)
    fun encodeSettings(key: String, value: Long): Boolean = settings().encode(key, value)
    fun encodeSettings(key: String, value: Float): Boolean = settings().encode(key, value)
    fun encodeSettings(key: String, value: Boolean): Boolean = settings().encode(key, value)
    fun encodeSettings(key: String, value: Set<String>?): Boolean = settings().encode(key, value)

    fun removeSettings(key: String) = settings().removeValueForKey(key)

    fun containsSettingsKey(key: String): Boolean = settings().containsKey(key)

    //endregion

    //region routing

    /** The user's routing rules in their order (the Russian sites preset is added at run time); null when none. */
    fun decodeRoutingRulesets(): MutableList<RulesetItem>? =
        settings().decodeJson(PREF_ROUTING_RULESET, Array<RulesetItem>::class.java)?.toMutableList()

    /**
     * Replaces the whole list, and the order written is the order read back.
     */
    fun encodeRoutingRulesets(rules: List<RulesetItem>): Boolean =
        encodeSettings(PREF_ROUTING_RULESET, JsonUtil.toJson(rules))

    //endregion

    //region servers

    fun decodeServerConfig(guid: String): ProfileItem? =
        if (guid.isBlank()) null else store(ID_PROFILE).decodeJson(guid, ProfileItem::class.java)

    /**
     * Stores the JSON as given without parsing it; a blank guid writes nothing and returns false.
     */
    fun encodeProfileDirect(guid: String, json: String): Boolean =
        guid.isNotBlank() && store(ID_PROFILE).encode(guid, json)

    fun decodeServerRaw(guid: String): String? = store(ID_SERVER_RAW).decodeString(guid, null)

    fun encodeServerRaw(guid: String, raw: String): Boolean = store(ID_SERVER_RAW).encode(guid, raw)

    /**
     * An unknown id or an unparsable list gives an empty list.
     */
    fun decodeServerList(subscriptionId: String): List<String> =
        store(ID_SERVER_LIST).decodeJson(subscriptionId, Array<String>::class.java)?.toList().orEmpty()

    /** Every subscription's servers, in the order of the subscriptions, then lists without one. */
    fun decodeAllServerList(): List<String> =
        (decodeSubscriptions().map { it.guid } + store(ID_SERVER_LIST).allKeys().orEmpty())
            .distinct()
            .flatMap(::decodeServerList)
            .distinct()

    /**
     * A blank stored guid reads as no selection.
     */
    fun getSelectServer(): String? = store(ID_MAIN).decodeString(KEY_SELECTED_SERVER, null)?.takeIf { it.isNotBlank() }

    fun setSelectServer(guid: String) {
        // The guid and its revision are written under the lock, so a snapshot taken in this
        // process never pairs the new guid with the old revision.
        synchronized(lock) {
            val main = store(ID_MAIN)
            main.encode(KEY_SELECTED_SERVER, guid)
            // A revision of 4 becomes 5, and a missing revision counts up from 0.
            main.encode(KEY_SELECTED_REVISION, main.decodeLong(KEY_SELECTED_REVISION, 0L) + 1)
        }
    }

    /**
     * Read under the lock so guid and revision belong together; equal snapshots mean no
     * setSelectServer ran between the two reads.
     */
    fun getSelectedServerSnapshot(): SelectedServerSnapshot? = synchronized(lock) {
        getSelectServer()?.let { SelectedServerSnapshot(it, store(ID_MAIN).decodeLong(KEY_SELECTED_REVISION, 0L)) }
    }

    /**
     * Publishes a subscription's new server list and drops its obsolete profiles, in one step.
     * Refused, changing nothing, when the automatic-selection request the update ran for is no
     * longer current, or when the selection moved since [expectedSelected] was read. Given
     * [expectedSelected], the selection moves to [selectedGuid], its match in the new list;
     * otherwise the selection is not this subscription's and stays.
     */
    fun commitServerListReplacement(
        subscriptionId: String,
        publishedGuids: List<String>,
        obsoleteGuids: Set<String>,
        expectedSelected: SelectedServerSnapshot?,
        selectedGuid: String?,
        expectedAutoSelectionRequestId: String?
    ): Boolean = synchronized(lock) {
        // Checked first, so an update whose request was cancelled or replaced while it ran
        // publishes nothing.
        if (expectedAutoSelectionRequestId != null && !isAutoSelectionRequestCurrent(expectedAutoSelectionRequestId)) {
            return false
        }
        // Data-class equality compares guid and revision, so re-selecting even the same guid since
        // the read refuses the commit.
        if (expectedSelected != null && getSelectedServerSnapshot() != expectedSelected) return false
        // When writing the list fails, nothing is removed and the old profiles stay.
        if (!store(ID_SERVER_LIST).encode(subscriptionId, JsonUtil.toJson(publishedGuids))) return false
        // Obsolete guids lose their profile, raw link and delay result, but their entries in other
        // subscriptions' lists stay.
        obsoleteGuids.forEach { guid ->
            listOf(ID_PROFILE, ID_SERVER_RAW, ID_SERVER_AFF).forEach { store(it).removeValueForKey(guid) }
        }
        // The selection moves only after the new list is stored, and not when the guid is
        // unchanged; setSelectServer re-enters the lock, which a JVM monitor allows on the same
        // thread.
        if (expectedSelected != null && selectedGuid != null && selectedGuid != expectedSelected.guid) {
            setSelectServer(selectedGuid)
        }
        true
    }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        store(ID_SERVER_AFF).decodeJson(guid, ServerAffiliationInfo::class.java)

    /**
     * Overwrites the whole record, which holds only the delay.
     */
    fun encodeServerTestDelayMillis(guid: String, delayMillis: Long) {
        store(ID_SERVER_AFF).encode(guid, JsonUtil.toJson(ServerAffiliationInfo(delayMillis)))
    }

    /**
     * Guids without a record are ignored.
     */
    fun clearAllTestDelayResults(guids: List<String>) {
        val aff = store(ID_SERVER_AFF)
        guids.forEach(aff::removeValueForKey)
    }

    /**
     * Reads as false when unset.
     */
    fun isManualLocationVariantLocked(): Boolean = decodeSettingsBool(PREF_VARIANT_LOCKED, false)

    /** A locked variant is connected as chosen; otherwise its country's fastest variant may replace it. */
    fun setManualLocationVariantLocked(locked: Boolean) {
        encodeSettings(PREF_VARIANT_LOCKED, locked)
    }

    //endregion

    //region subscriptions

    fun decodeSubscriptions(): List<SubscriptionCache> =
        store(ID_SUB).allKeys().orEmpty().mapNotNull { guid ->
            decodeSubscription(guid)?.let { SubscriptionCache(guid, it) }
        }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? =
        store(ID_SUB).decodeJson(subscriptionId, SubscriptionItem::class.java)

    fun encodeSubscription(guid: String, subscription: SubscriptionItem): Boolean =
        store(ID_SUB).encode(guid, JsonUtil.toJson(subscription))

    //endregion

    //region automatic selection

    fun isAutomaticServerSelection(): Boolean = decodeSettingsBool(PREF_AUTO_SERVER_SELECTION, true)

    fun setAutomaticServerSelection(enabled: Boolean) {
        encodeSettings(PREF_AUTO_SERVER_SELECTION, enabled)
    }

    /** Null means every country. */
    fun getAutomaticSelectionCountryId(): String? = decodeSettingsString(PREF_AUTO_COUNTRY_ID)?.takeIf { it.isNotBlank() }

    fun getAutomaticSelectionCountryName(): String? = decodeSettingsString(PREF_AUTO_COUNTRY_NAME)?.takeIf { it.isNotBlank() }

    /** The country automatic selection is limited to; null for every country. */
    fun setAutomaticSelectionCountry(id: String?, name: String?) {
        // Null id and name remove both keys, which restores the every-country scope; blank values
        // also read as null.
        encodeSettings(PREF_AUTO_COUNTRY_ID, id)
        encodeSettings(PREF_AUTO_COUNTRY_NAME, name)
    }

    /*
     * An automatic-selection request goes: begun (an id is stored) -> saved (its message is
     * stored, so a restarted worker can resume it) -> in progress (its worker marks the time every
     * 30 s) -> finished or cancelled (everything is cleared). Only the current id may act.
     */

    fun getAutoSelectionRequestId(): String? = decodeSettingsString(PREF_REQUEST_ID)?.takeIf { it.isNotBlank() }

    /**
     * A blank id never matches.
     */
    fun isAutoSelectionRequestCurrent(requestId: String): Boolean =
        requestId.isNotBlank() && requestId == getAutoSelectionRequestId()

    /** Begun, but its message is not saved yet. */
    fun isAutoSelectionRequestPending(): Boolean = synchronized(lock) {
        // No request begun means nothing is pending.
        val requestId = getAutoSelectionRequestId() ?: return false
        // Pending when no message is saved or the saved one carries an older id.
        savedAutoSelectionRequest()?.automaticRequestId != requestId
    }

    /** A new request id, or null while another request or a conditional stop is pending. */
    fun tryBeginAutoSelectionRequest(): String? = synchronized(lock) {
        // A pending stop blocks new requests, and claimConditionalVpnStopIfNoAutoSelection refuses
        // a stop while a request is stored, so the two exclude each other.
        if (isConditionalVpnStopPending() || getAutoSelectionRequestId() != null) return null
        // Clears what a finished request left behind, such as its progress mark, bootstrap and
        // token, before storing the new id.
        clearAutoSelectionState()
        val requestId = UUID.randomUUID().toString()
        // When the id cannot be stored the call returns null, with the old state already cleared.
        if (encodeSettings(PREF_REQUEST_ID, requestId)) requestId else null
    }

    /** Only the current request's message is kept. */
    fun saveAutoSelectionRequest(request: TestServiceMessage): Boolean = synchronized(lock) {
        // The id inside the message must be the current one, so a superseded worker cannot
        // overwrite the saved message.
        isAutoSelectionRequestCurrent(request.automaticRequestId) &&
            encodeSettings(PREF_REQUEST, JsonUtil.toJson(request))
    }

    /** The saved message, while the resume policy lets it run again. */
    fun getRecoverableAutoSelectionRequest(): TestServiceMessage? = synchronized(lock) {
        // The saved message comes back only if the resume policy accepts it against the current
        // id, the enabled flag, the country scope (empty string for every country) and any pending
        // stop.
        savedAutoSelectionRequest()?.takeIf { request ->
            AutomaticSelectionResumePolicy.canResume(
                message = request,
                desiredRequestId = getAutoSelectionRequestId(),
                automaticSelectionEnabled = isAutomaticServerSelection(),
                countryScope = getAutomaticSelectionCountryId().orEmpty(),
                explicitStopPending = isConditionalVpnStopPending()
            )
        }
    }

    fun finishAutoSelectionRequestIfCurrent(requestId: String): Boolean = synchronized(lock) {
        // A superseded id leaves the newer request's state alone.
        if (!isAutoSelectionRequestCurrent(requestId)) return false
        clearAutoSelectionState()
        true
    }

    /** Ends whatever request is stored; returns its id. */
    fun cancelAutoSelectionRequest(): String? = synchronized(lock) {
        // Returns null when no request was stored; the state is cleared either way.
        getAutoSelectionRequestId().also { clearAutoSelectionState() }
    }

    fun markAutoSelectionInProgressIfCurrent(requestId: String): Boolean = synchronized(lock) {
        // The stamp and the owner are written only for the current id, the stamp in wall-clock
        // millis.
        isAutoSelectionRequestCurrent(requestId) &&
            encodeSettings(PREF_PROGRESS_AT, System.currentTimeMillis()) &&
            encodeSettings(PREF_PROGRESS_OWNER, requestId)
    }

    /**
     * Any stored stamp counts whatever its age; this method does not judge staleness.
     */
    fun isAutoSelectionInProgress(): Boolean = decodeSettingsLong(PREF_PROGRESS_AT, 0L) > 0L

    /**
     * An owner left without a stamp does not count.
     */
    fun autoSelectionProgressOwnedBy(requestId: String): Boolean =
        isAutoSelectionInProgress() && requestId.isNotBlank() && decodeSettingsString(PREF_PROGRESS_OWNER) == requestId

    fun clearAutoSelectionProgressIfNoRequest() {
        synchronized(lock) {
            // Removes a progress mark only once no request id is stored.
            if (getAutoSelectionRequestId() == null) {
                removeSettings(PREF_PROGRESS_AT)
                removeSettings(PREF_PROGRESS_OWNER)
            }
        }
    }

    /** Lets this request fetch its subscription outside the tunnel, until a VPN commit lands. */
    fun allowAutoSelectionDirectBootstrapIfCurrent(requestId: String) {
        synchronized(lock) {
            // A non-current id leaves the permission unchanged.
            if (isAutoSelectionRequestCurrent(requestId)) encodeSettings(PREF_DIRECT_BOOTSTRAP, requestId)
        }
    }

    /**
     * The permission holds only for the current id, and clearing the request state removes it too.
     */
    fun isAutoSelectionDirectBootstrapAllowed(requestId: String): Boolean =
        isAutoSelectionRequestCurrent(requestId) && decodeSettingsString(PREF_DIRECT_BOOTSTRAP) == requestId

    /** A token to start the VPN for this request, or null once the request is no longer current. */
    fun claimAutoSelectionVpnCommit(requestId: String): String? = synchronized(lock) {
        if (!isAutoSelectionRequestCurrent(requestId)) return null
        // Each claim overwrites any earlier token, so only the latest claim can clear it in
        // completeAutoSelectionVpnCommit.
        UUID.randomUUID().toString().takeIf { encodeSettings(PREF_COMMIT_TOKEN, it) }
    }

    /** A committed VPN carries the request's traffic, so its direct bootstrap ends. */
    fun completeAutoSelectionVpnCommit(requestId: String, token: String, committed: Boolean) {
        synchronized(lock) {
            // A stale token leaves a newer claim's token in place.
            if (decodeSettingsString(PREF_COMMIT_TOKEN) == token) removeSettings(PREF_COMMIT_TOKEN)
            // A failed commit keeps direct bootstrap, so the request can still fetch without the
            // tunnel.
            if (committed && isAutoSelectionRequestCurrent(requestId)) removeSettings(PREF_DIRECT_BOOTSTRAP)
        }
    }

    private fun savedAutoSelectionRequest(): TestServiceMessage? =
        settings().decodeJson(PREF_REQUEST, TestServiceMessage::class.java)

    private fun clearAutoSelectionState() {
        // Every key of the request lifecycle; the per-network cache and last successful server are
        // kept.
        listOf(PREF_REQUEST_ID, PREF_REQUEST, PREF_PROGRESS_AT, PREF_PROGRESS_OWNER, PREF_DIRECT_BOOTSTRAP, PREF_COMMIT_TOKEN)
            .forEach(::removeSettings)
    }

    /** The winner measured last on a network type; null when none or unreadable. */
    fun getAutoSelectionCache(networkKey: String): AutoSelectionCacheEntry? =
        settings().decodeJson(PREF_CACHE_PREFIX + networkKey, AutoSelectionCacheEntry::class.java)

    fun setAutoSelectionCache(networkKey: String, entry: AutoSelectionCacheEntry) {
        encodeSettings(PREF_CACHE_PREFIX + networkKey, JsonUtil.toJson(entry))
    }

    /** Drops the cached measurement only; the last successful server stays. */
    fun removeAutoSelectionCache(networkKey: String) {
        removeSettings(PREF_CACHE_PREFIX + networkKey)
    }

    fun getLastSuccessfulServer(networkKey: String): String? =
        decodeSettingsString(PREF_LAST_SUCCESS_PREFIX + networkKey)?.takeIf { it.isNotBlank() }

    /** The server the VPN was verified on over this network type. */
    fun setLastSuccessfulServer(networkKey: String, guid: String) {
        // Kept until overwritten; removeAutoSelectionCache leaves it.
        encodeSettings(PREF_LAST_SUCCESS_PREFIX + networkKey, guid)
    }

    //endregion

    //region VPN lifecycle

    /** Whether the user wants the VPN up, so a sticky restart may bring it back. */
    val vpnConnectionRequested: Boolean
        get() = decodeSettingsBool(PREF_CONNECTION_REQUESTED, false)

    fun setVpnConnectionRequested(requested: Boolean) {
        // Written without the lock; beginVpnMutationAdmission and
        // claimConditionalVpnStopIfNoAutoSelection also set this key under it.
        encodeSettings(PREF_CONNECTION_REQUESTED, requested)
    }

    /**
     * A new admission for a start command the user asked for: the VPN is wanted from now on, and
     * any start command carrying an older id is superseded. Null when it could not be stored.
     */
    fun beginVpnMutationAdmission(): String? = synchronized(lock) {
        // Each call supersedes the previous admission by overwriting its id.
        val admissionId = UUID.randomUUID().toString()
        admissionId.takeIf {
            // The connection wish is written only after the id is stored, because && stops at the
            // first failed write.
            encodeSettings(PREF_ADMISSION, it) && encodeSettings(PREF_CONNECTION_REQUESTED, true)
        }
    }

    /**
     * Completes the start command that carries [admissionId], if it is still the admitted one; a
     * newer admission supersedes it.
     */
    fun completeVpnMutationAdmission(admissionId: String): Boolean = synchronized(lock) {
        // A blank or superseded id leaves the newer admission in place.
        if (admissionId.isBlank() || decodeSettingsString(PREF_ADMISSION) != admissionId) return false
        removeSettings(PREF_ADMISSION)
        true
    }

    fun isVpnMutationAdmissionPending(): Boolean = !decodeSettingsString(PREF_ADMISSION).isNullOrBlank()

    fun isConditionalVpnStopPending(): Boolean = decodeSettingsLong(PREF_CONDITIONAL_STOP_AT, 0L) > 0L

    /**
     * Claims a stop of the VPN unless an automatic-selection request is stored: the VPN is no
     * longer wanted, and counts as stopped by the user in this boot. Returns when the stop was
     * claimed (the earlier claim while one is pending), or null.
     */
    fun claimConditionalVpnStopIfNoAutoSelection(): Long? = synchronized(lock) {
        // While a selection request is stored the stop is refused, and the VPN is left to the
        // selection.
        if (getAutoSelectionRequestId() != null) return null
        // A pending stop keeps its first time: a stop claimed at 1_000 and claimed again at 2_000
        // returns 1_000 both times.
        val stopAt = decodeSettingsLong(PREF_CONDITIONAL_STOP_AT, 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
        // Only storing the stop time decides success; the two writes after it are not checked.
        if (!encodeSettings(PREF_CONDITIONAL_STOP_AT, stopAt)) return null
        encodeSettings(PREF_CONNECTION_REQUESTED, false)
        // With no recorded boot (-1), the explicit-stop boot stays as it was.
        decodeSettingsInt(PREF_BOOT_EPOCH, -1).takeIf { it >= 0 }?.let { encodeSettings(PREF_EXPLICIT_STOP_BOOT, it) }
        stopAt
    }

    /** True once, for the stop that was pending. */
    fun completeConditionalVpnStop(): Boolean = synchronized(lock) {
        if (!isConditionalVpnStopPending()) return false
        // Clearing the stamp makes a second call return false, so only one caller completes the
        // stop.
        removeSettings(PREF_CONDITIONAL_STOP_AT)
        true
    }

    /**
     * Records the boot count; after a reboot the state of the previous boot's services (stop,
     * admission, connection wish, selection request) is dropped.
     */
    fun reconcileVpnBootEpoch(bootEpoch: Int) {
        synchronized(lock) {
            // -1 when no boot was recorded yet.
            val previous = decodeSettingsInt(PREF_BOOT_EPOCH, -1)
            // The policy decides which pairs of previous and current epoch count as a new boot.
            if (BootConnectionPolicy.shouldResetTransientState(previous, bootEpoch)) {
                // The connection wish is reset too, so a sticky restart after a reboot does not
                // bring the VPN back by itself.
                listOf(PREF_CONDITIONAL_STOP_AT, PREF_ADMISSION, PREF_CONNECTION_REQUESTED).forEach(::removeSettings)
                clearAutoSelectionState()
            }
            // A negative epoch is never stored, so the previous value stays.
            if (bootEpoch >= 0) encodeSettings(PREF_BOOT_EPOCH, bootEpoch)
        }
    }

    /** The boot count to connect for, once per boot, when connect-on-boot is on; else null. */
    fun claimBootConnectionAttempt(bootEpoch: Int): Int? = synchronized(lock) {
        // Passes the connect-on-boot setting, the boot already attempted and the boot the user
        // stopped in to the policy.
        val claim = BootConnectionPolicy.shouldClaimStart(
            enabled = decodeSettingsBool(PREF_CONNECT_ON_BOOT, false),
            currentBoot = bootEpoch,
            attemptedBoot = decodeSettingsInt(PREF_BOOT_ATTEMPT, -1),
            explicitlyStoppedBoot = decodeSettingsInt(PREF_EXPLICIT_STOP_BOOT, -1)
        )
        // Returns the epoch only if the policy agrees and the attempt is stored; the stored
        // attempt is what a second call in the same boot hands to the policy.
        bootEpoch.takeIf { claim && encodeSettings(PREF_BOOT_ATTEMPT, bootEpoch) }
    }

    /** The attempt claimed for this boot; a later boot supersedes it. */
    fun isBootConnectionAttemptCurrent(bootCount: Int): Boolean =
        bootCount >= 0 && decodeSettingsInt(PREF_BOOT_ATTEMPT, -1) == bootCount &&
            decodeSettingsInt(PREF_BOOT_EPOCH, -1) == bootCount

    /**
     * The policy compares the reconciled boot with the boot of the last explicit stop.
     */
    fun wasVpnExplicitlyStoppedThisBoot(): Boolean = BootConnectionPolicy.wasExplicitlyStopped(
        decodeSettingsInt(PREF_BOOT_EPOCH, -1),
        decodeSettingsInt(PREF_EXPLICIT_STOP_BOOT, -1)
    )

    /** An older build kept a copy of its data in a store of its own; nothing reads it now. */
    fun clearLegacyBackupData() {
        val backup = store(ID_LEGACY_BACKUP)
        // A null key list is treated as an empty store, so clearAll runs only when the store
        // reports keys.
        if (backup.allKeys() != null) backup.clearAll()
    }

    //endregion
}
