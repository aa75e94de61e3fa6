/*
 * Builds the JSON config the proxy engine runs, either for the VPN or for a speed test of a single
 * profile. Each public entry reads the profile through build, which turns a missing profile or any
 * exception into a failed ConfigResult. The VPN path adds the inbounds; the proxy, direct and
 * block outbounds; one outbound per server that a routing rule names; then the rules, DNS and
 * stats. It then resolves server hostnames before the tunnel exists and pins the answers as DNS
 * hosts, and AccountProxyConfigPolicy adds the account inbound. Custom profiles skip the builder
 * and run their stored JSON after migration.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.dto.V2rayConfig.OutboundBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.OutSettingsBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.EndpointDnsResolver
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser

/** Builds the engine's JSON config for a stored profile. */
object CoreConfigManager {
    /**
     * Inbound tags written into the configs; the test config uses only the socks tag.
     */
    const val SOCKS_INBOUND_TAG = "socks"
    const val HTTP_INBOUND_TAG = "http"
    const val TUN_INBOUND_TAG = "tun"
    /**
     * Tag of the selected profile's outbound. Rules whose target server cannot be found or built
     * fall back to it.
     */
    private const val PROXY_TAG = "proxy"
    /**
     * Every inbound built here listens on loopback only, so only processes on the device can reach
     * these ports.
     */
    private const val LOOPBACK = "127.0.0.1"
    /**
     * Targets that ruleOutbound accepts without looking up a stored server.
     */
    private val BUILT_IN_OUTBOUNDS = setOf(PROXY_TAG, "direct", "block")

    /**
     * A built config: [content] is the engine JSON when [status] holds. For the VPN config,
     * [accountProxyPort] and [accountProxyPassword] are those of the account inbound (null when the
     * config has none), and [usesSystemDnsForEndpoint] is the profile's endpoint DNS policy: what
     * the running core's metadata and the account route need.
     */
    data class ConfigResult(
        val status: Boolean,
        val content: String = "",
        val accountProxyPort: Int? = null,
        val accountProxyPassword: String? = null,
        val usesSystemDnsForEndpoint: Boolean = false
    ) {
        /** The content holds the account password, so neither is printed. */
        override fun toString(): String =
            "ConfigResult(status=$status, accountProxyPort=$accountProxyPort, content=<redacted>)"
    }

    /**
     * The config the VPN service runs for profile [guid]:
     * - inbound "socks" on 127.0.0.1:[SettingsManager.getSocksPort] (no auth, sniffing), which the
     *   HEV tun worker forwards to; inbound "http" on 127.0.0.1:[SettingsManager.getHttpPort];
     *   inbound "tun" when the HEV worker is off and the engine reads the tun descriptor itself;
     * - outbounds "proxy" (the profile), "direct" (freedom), "block" (blackhole), one per server a
     *   routing rule names (tagged with its remarks), and "dns-out" for port 53;
     * - routing from the user's rules with the Russian-sites preset, the managed DNS module, and
     *   outbound stats while the speed notification shows;
     * - inbound "fluffy-account-http" on a random loopback port with its own account
     *   ([AccountProxyConfigPolicy]), whose port and password the result carries.
     * A CUSTOM profile runs its own JSON, with only the udp-hop migration and the account inbound.
     */
    fun getV2rayConfig(context: Context, guid: String): ConfigResult = build(guid) { profile ->
        val isCustom = profile.configType == EConfigType.CUSTOM
        // A custom profile whose raw JSON is missing gives null here, and the elvis below returns
        // a failed result.
        val content = if (isCustom) customConfig(guid, testPort = null) else vpnConfig(context, profile)
        // The set passed here holds the two loopback ports this config already opens for socks and
        // http.
        val prepared = AccountProxyConfigPolicy.prepare(
            content ?: return@build ConfigResult(false),
            isCustom,
            setOf(SettingsManager.getSocksPort(), SettingsManager.getHttpPort())
        )
        // The endpoint DNS flag is taken from the profile even for a custom config, where no
        // endpoint was resolved by this class.
        ConfigResult(true, prepared.content, prepared.port, prepared.password, profile.useSystemDnsForEndpoint)
    }

    /**
     * A config for measuring profile [guid] alone: one "socks" inbound on 127.0.0.1:[port], every
     * connection to the profile's outbound.
     */
    fun getV2rayConfig4TransferTest(context: Context, guid: String, port: Int): ConfigResult = build(guid) { profile ->
        val content = if (profile.configType == EConfigType.CUSTOM) {
            // The stored inbounds are replaced by a single socks inbound on the test port.
            customConfig(guid, testPort = port)
        } else {
            val config = V2rayConfig()
            config.inbounds += socksInbound(port)
            val endpoints = addOutbounds(config, profile)
            // Only named hosts that resolved go into dns.hosts. When none resolved, no dns section
            // is written.
            resolveEndpoints(config, endpoints).takeIf { it.isNotEmpty() }
                ?.let { config.dns = V2rayConfig.DnsBean(hosts = it) }
            JsonUtil.toJson(config)
        }
        // Null content, from a custom profile without raw JSON, becomes a failed result with empty
        // content.
        ConfigResult(content != null, content.orEmpty())
    }

    /**
     * Any exception while building becomes a logged failure, so callers only check status.
     * Examples are a JSON parse error, a proxy outbound that cannot be built, or the VPN's own
     * server not resolving.
     */
    private fun build(guid: String, block: (ProfileItem) -> ConfigResult): ConfigResult = try {
        val profile = MmkvManager.decodeServerConfig(guid)
        if (profile == null) ConfigResult(false) else block(profile)
    } catch (e: Exception) {
        LogUtil.e(AppConfig.TAG, "Failed to build the core config for $guid", e)
        ConfigResult(false)
    }

    private fun vpnConfig(context: Context, profile: ProfileItem): String {
        // Read once, so the tun inbound below and the local resolver setting further down agree.
        val useHevTun = SettingsManager.isUsingHevTun()
        val config = V2rayConfig()
        config.inbounds += socksInbound(SettingsManager.getSocksPort())
        config.inbounds += V2rayConfig.InboundBean(
            tag = HTTP_INBOUND_TAG, port = SettingsManager.getHttpPort(), protocol = "http", listen = LOOPBACK
        )
        // With the HEV worker on there is no tun inbound; traffic reaches the engine through the
        // socks inbound instead.
        if (!useHevTun) {
            config.inbounds += V2rayConfig.InboundBean(
                tag = TUN_INBOUND_TAG,
                protocol = "tun",
                settings = mapOf("name" to "xray0", "MTU" to SettingsManager.getVpnMtu())
            )
        }
        // The returned list keeps growing as ruleOutbound adds servers, so the endpoint resolution
        // below covers every server a rule names.
        val endpoints = addOutbounds(config, profile)
        config.routing.domainStrategy = SettingsManager.getRoutingDomainStrategy()
        // Rules are appended in the order the settings return them.
        SettingsManager.getRuntimeRoutingRules(context)
            .forEach { item ->
                config.routing.rules += routingRule(item, ruleOutbound(config, item.outboundTag, endpoints))
            }
        // Resolution must come after every rule outbound exists, because it prunes those outbounds
        // and rewrites their stream settings.
        ManagedDnsConfigPolicy.apply(config, resolveEndpoints(config, endpoints), null)
        ManagedDnsConfigPolicy.enableLocalResolver(config, useHevTun)
        // An empty stats object turns on the engine's statistics. The policy below adds level-8
        // user counters and outbound counters.
        config.stats = emptyMap<String, Any>()
        config.policy = V2rayConfig.PolicyBean(
            levels = mapOf("8" to V2rayConfig.PolicyBean.LevelBean(statsUserUplink = true, statsUserDownlink = true)),
            system = mapOf("statsOutboundUplink" to true, "statsOutboundDownlink" to true)
        )
        // The counters only feed the speed notification.
        if (!MmkvManager.decodeSettingsBool("pref_speed_enabled") ||
            MmkvManager.decodeSettingsBool("pref_minimal_vpn_notifications", false)
        ) {
            RuntimeStatsConfigPolicy.disable(config)
        }
        return JsonUtil.toJson(config)
    }

    /**
     * The stored raw JSON of a CUSTOM profile, udp-hop settings migrated; for a test, its inbounds
     * replaced by the test's socks inbound.
     */
    private fun customConfig(guid: String, testPort: Int?): String? {
        // A missing raw config returns null. Invalid JSON or a root that is not an object throws,
        // and build reports the failure.
        val root = JsonParser.parseString(MmkvManager.decodeServerRaw(guid) ?: return null).asJsonObject
        // Migrates udp-hop settings in place on the parsed tree, before it is serialised.
        CoreUdpHopConfig.migrateOutbounds(root)
        if (testPort != null) {
            // The inbound bean goes through Gson and back into a JsonElement so it can be added to
            // the parsed tree.
            root.add("inbounds", JsonParser.parseString(JsonUtil.toJson(listOf(socksInbound(testPort)))))
        }
        return root.toString()
    }

    /**
     * Socks without authentication but with UDP. Sniffing reads http, tls and quic so that domain
     * rules also match connections made to an IP.
     */
    private fun socksInbound(port: Int) = V2rayConfig.InboundBean(
        tag = SOCKS_INBOUND_TAG,
        port = port,
        protocol = "socks",
        listen = LOOPBACK,
        settings = mapOf("auth" to "noauth", "udp" to true),
        sniffing = mapOf("enabled" to true, "destOverride" to listOf("http", "tls", "quic"))
    )

    /** A server outbound with its profile's endpoint DNS policy. */
    private class Endpoint(val tag: String, val host: String, val useSystemDns: Boolean)

    /** Adds "proxy", "direct" and "block"; returns the proxy's endpoint. */
    private fun addOutbounds(config: V2rayConfig, profile: ProfileItem): MutableList<Endpoint> {
        // The profile's own outbound must build. An unsupported type, a blank server or a
        // non-numeric port fails the whole config through build.
        config.outbounds += outbound(profile, PROXY_TAG)
            ?: throw IllegalArgumentException("profile type ${profile.configType} has no usable server")
        config.outbounds += OutboundBean(tag = "direct", protocol = "freedom")
        config.outbounds += OutboundBean(tag = "block", protocol = "blackhole")
        // A mutable list, so ruleOutbound can append one endpoint for each server it adds.
        return mutableListOf(Endpoint(PROXY_TAG, profile.server.orEmpty(), profile.useSystemDnsForEndpoint))
    }

    /**
     * The outbound a rule's target names: a built-in tag, or the server whose remarks it is, added
     * once under that tag. A server no longer stored gets the rule routed to the VPN's own server.
     */
    private fun ruleOutbound(config: V2rayConfig, target: String, endpoints: MutableList<Endpoint>): String {
        // A target that an earlier rule already added is reused, so two rules naming the same
        // server share one outbound.
        if (target in BUILT_IN_OUTBOUNDS || config.outbounds.any { it.tag == target }) return target
        // Decodes every stored server on each lookup. The first non-custom server whose remarks
        // match wins, and later duplicates are ignored.
        val profile = MmkvManager.decodeAllServerList().asSequence()
            .mapNotNull(MmkvManager::decodeServerConfig)
            .firstOrNull { it.remarks == target && it.configType != EConfigType.CUSTOM }
        // A server that is no longer stored, or whose outbound cannot be built, routes the rule to
        // proxy and adds no endpoint.
        val outbound = profile?.let { outbound(it, target) } ?: return PROXY_TAG
        config.outbounds += outbound
        endpoints += Endpoint(target, profile.server.orEmpty(), profile.useSystemDnsForEndpoint)
        return target
    }

    private fun routingRule(item: RulesetItem, outboundTag: String): V2rayConfig.RoutingBean.RulesBean {
        // Example: a rule with only an outbound tag has no matcher and gets port 0-65535. A rule
        // with a domain list gets no port unless it set one itself.
        val hasMatcher = listOf(item.domain, item.ip, item.protocol, item.process).any { !it.isNullOrEmpty() } ||
            !item.network.isNullOrBlank()
        return V2rayConfig.RoutingBean.RulesBean(
            outboundTag = outboundTag,
            // The engine refuses a rule without a condition, so a catch-all rule names every port.
            port = item.port?.takeIf(String::isNotBlank) ?: "0-65535".takeUnless { hasMatcher },
            domain = item.domain?.takeIf { it.isNotEmpty() },
            ip = item.ip?.takeIf { it.isNotEmpty() },
            network = item.network?.takeIf(String::isNotBlank),
            protocol = item.protocol?.takeIf { it.isNotEmpty() },
            process = item.process?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Endpoint DNS: resolves the server names before the tunnel is up, each by its profile's
     * policy ("| FT:DNS:SYSTEM" servers by system DNS, the others by the secure bootstrap), and
     * returns the answers for the DNS hosts, the resolved outbounds dialling by them. A rule's
     * server whose name does not resolve is pruned and its rules go to "proxy"; the VPN's own
     * server failing fails the config (EndpointDnsRequiredOutboundException).
     */
    private fun resolveEndpoints(config: V2rayConfig, endpoints: List<Endpoint>): MutableMap<String, Any> {
        // A linked map, so DNS hosts keep the order in which the plan listed them.
        val hosts = linkedMapOf<String, Any>()
        // IP literals and blank hosts need no lookup and stay out of the plan.
        val named = endpoints.filter { it.host.isNotBlank() && !Utils.isPureIpAddress(it.host) }
        val registry = EndpointDnsPolicyRegistry()
        named.forEach { registry.register(it.tag, it.useSystemDns) }
        // The plan holds one mode per normalized host, so endpoints that share a host are resolved
        // once.
        val plan = registry.buildPlan(named.map { TaggedEndpoint(it.tag, it.host) })
        // Each host is resolved synchronously, blocking the caller. A null or empty answer becomes
        // a failure that names every tag using that host.
        val failures = plan.modesByHost.mapNotNull { (host, mode) ->
            val addresses = EndpointDnsResolver.resolve(host, useSystemDns = mode == EndpointDnsMode.SYSTEM)
            if (!addresses.isNullOrEmpty()) {
                hosts[host] = addresses
                return@mapNotNull null
            }
            val tags = named.filter { EndpointDnsPolicyRegistry.normalizeHost(it.host) == host }
                .mapTo(linkedSetOf()) { it.tag }
            EndpointDnsResolutionFailure(host, mode, tags)
        }
        // Every endpoint, named or not, is described to the pruner, with proxy marked primary.
        val topologies = endpoints.map {
            EndpointOutboundTopology(
                it.tag, EndpointOutboundTopologyKind.NORMAL, setOf(it.tag), isPrimary = it.tag == PROXY_TAG
            )
        }
        // Runs before the sockopt rewrite, so pruned outbounds are already gone from config when
        // it runs.
        EndpointDnsFailurePruner.apply(config, topologies, EndpointDnsResolutionResult(failures))
        // Only outbounds whose host got an answer switch to UseIP; unresolved ones and those given
        // by IP keep their stream settings.
        val resolvedTags = named.filter { EndpointDnsPolicyRegistry.normalizeHost(it.host) in hosts }
            .map { it.tag }.toSet()
        config.outbounds.replaceAll { outbound ->
            if (outbound.tag !in resolvedTags) {
                outbound
            } else {
                val stream = outbound.streamSettings ?: StreamSettingsBean()
                // Any existing sockopt map is replaced, not merged.
                outbound.copy(streamSettings = stream.copy(sockopt = mapOf("domainStrategy" to "UseIP")))
            }
        }
        return hosts
    }

    private fun outbound(profile: ProfileItem, tag: String): OutboundBean? {
        // Null for a blank server or a non-numeric port; addOutbounds then throws and ruleOutbound
        // falls back to proxy.
        val address = profile.server?.takeIf(String::isNotBlank) ?: return null
        val port = profile.serverPort?.toIntOrNull() ?: return null
        // The profile's password field carries the user id for vmess and vless, the password for
        // trojan, shadowsocks and socks, and the auth for hysteria.
        val (protocol, settings) = when (profile.configType) {
            EConfigType.VMESS -> "vmess" to OutSettingsBean(
                vnext = listOf(
                    OutSettingsBean.VnextBean(
                        address,
                        port,
                        listOf(OutSettingsBean.UserBean(id = profile.password, security = profile.method ?: "auto"))
                    )
                )
            )
            EConfigType.VLESS -> "vless" to OutSettingsBean(
                vnext = listOf(
                    OutSettingsBean.VnextBean(
                        address,
                        port,
                        listOf(
                            OutSettingsBean.UserBean(
                                id = profile.password, encryption = profile.method ?: "none", flow = profile.flow
                            )
                        )
                    )
                )
            )
            EConfigType.TROJAN -> "trojan" to OutSettingsBean(
                servers = listOf(
                    OutSettingsBean.ServersBean(address, port, password = profile.password, flow = profile.flow)
                )
            )
            EConfigType.SHADOWSOCKS -> "shadowsocks" to OutSettingsBean(
                servers = listOf(
                    OutSettingsBean.ServersBean(address, port, method = profile.method, password = profile.password)
                )
            )
            // Socks credentials are sent only when a username is set.
            EConfigType.SOCKS -> "socks" to OutSettingsBean(
                servers = listOf(
                    OutSettingsBean.ServersBean(
                        address,
                        port,
                        users = profile.username?.let { listOf(OutSettingsBean.SocksUserBean(it, profile.password)) }
                    )
                )
            )
            // Local addresses and reserved bytes are comma lists, and non-numeric reserved entries
            // are dropped, so "1, 2, x" becomes [1, 2]. An address containing a colon is bracketed
            // for the peer endpoint, as in [::1]:51820.
            EConfigType.WIREGUARD -> "wireguard" to OutSettingsBean(
                secretKey = profile.secretKey,
                address = profile.localAddress?.split(',')?.map(String::trim),
                mtu = profile.mtu,
                reserved = profile.reserved?.split(',')?.mapNotNull { it.trim().toIntOrNull() },
                peers = listOf(
                    OutSettingsBean.PeerBean(
                        profile.publicKey,
                        profile.preSharedKey,
                        if (':' in address) "[$address]:$port" else "$address:$port"
                    )
                )
            )
            // Hysteria 2 keeps only address and port in its settings; the password goes into the
            // stream's hysteria settings.
            EConfigType.HYSTERIA2 -> "hysteria" to OutSettingsBean(address = address, port = port, version = 2)
            else -> return null
        }
        return OutboundBean(tag, protocol, settings, streamSettings(profile))
    }

    private fun streamSettings(profile: ProfileItem): StreamSettingsBean? {
        // WireGuard gets no stream settings at all.
        if (profile.configType == EConfigType.WIREGUARD) return null
        if (profile.configType == EConfigType.HYSTERIA2) {
            // Salamander comes first when an obfs password is set, then the port-hopping mask;
            // with neither, no finalmask is written.
            val masks = listOfNotNull(
                profile.obfsPassword?.let {
                    FinalMaskBean.MaskBean("salamander", FinalMaskBean.MaskBean.MaskSettingsBean(password = it))
                },
                profile.portHopping?.let { CoreUdpHopConfig.createMask(it, null) }
            )
            // Always TLS, with h3 as the ALPN when the profile names none.
            return StreamSettingsBean(
                network = "hysteria",
                security = "tls",
                tlsSettings = tlsSettings(profile, defaultAlpn = "h3"),
                hysteriaSettings = mapOf("version" to 2, "auth" to profile.password),
                finalmask = masks.takeIf { it.isNotEmpty() }?.let { FinalMaskBean(udp = it) }
            )
        }
        // Defaults to tcp. Any security value other than tls or reality is dropped, leaving no
        // security.
        val network = profile.network ?: "tcp"
        val security = profile.security?.takeIf { it == "tls" || it == "reality" }
        val path = profile.path
        // A blank host counts as none.
        val host = profile.host?.takeIf(String::isNotBlank)
        // Only the settings block that matches the network is filled in; all the others stay null.
        return StreamSettingsBean(
            network = network,
            security = security,
            tlsSettings = if (security == "tls") tlsSettings(profile, defaultAlpn = null) else null,
            realitySettings = if (security == "reality") {
                mapOf(
                    "serverName" to profile.sni,
                    "fingerprint" to profile.fingerPrint,
                    "publicKey" to profile.publicKey,
                    "shortId" to profile.shortId,
                    "spiderX" to profile.spiderX
                )
            } else null,
            tcpSettings = if ((network == "tcp" || network == "raw") && profile.headerType == "http") {
                // The HTTP header disguise applies only to tcp or raw with headerType http. The
                // path defaults to "/", and hosts are split on commas and trimmed.
                mapOf(
                    "header" to mapOf(
                        "type" to "http",
                        "request" to mapOf(
                            "path" to listOf(path ?: "/"),
                            "headers" to mapOf("Host" to host?.split(',')?.map(String::trim))
                        )
                    )
                )
            } else null,
            wsSettings = if (network == "ws") mapOf("path" to path, "host" to host) else null,
            httpupgradeSettings = if (network == "httpupgrade") mapOf("path" to path, "host" to host) else null,
            xhttpSettings = if (network == "xhttp" || network == "splithttp") {
                // xhttp and splithttp share the same settings block.
                mapOf("path" to path, "host" to host, "mode" to profile.mode)
            } else null,
            grpcSettings = if (network == "grpc") {
                // For grpc the profile's path field holds the service name, and multi mode is on
                // only when mode is "multi".
                mapOf("serviceName" to path, "multiMode" to (profile.mode == "multi"))
            } else null,
            httpSettings = if (network == "h2" || network == "http") {
                mapOf("path" to path, "host" to host?.split(',')?.map(String::trim))
            } else null,
            kcpSettings = if (network == "kcp") {
                // For kcp the path field holds the seed, and the header type defaults to none.
                mapOf("header" to mapOf("type" to (profile.headerType ?: "none")), "seed" to path)
            } else null
        )
    }

    /**
     * serverName is the SNI, or else the first entry of the host list: a blank SNI with host
     * "a.com, b.com" gives "a.com". allowInsecure is true only when insecure is exactly true, and
     * the ALPN string is split on commas.
     */
    private fun tlsSettings(profile: ProfileItem, defaultAlpn: String?): Map<String, Any?> = mapOf(
        "serverName" to
            (profile.sni?.takeIf(String::isNotBlank) ?: profile.host?.substringBefore(',')?.takeIf(String::isNotBlank)),
        "allowInsecure" to (profile.insecure == true),
        "alpn" to (profile.alpn?.takeIf(String::isNotBlank) ?: defaultAlpn)?.split(',')?.map(String::trim),
        "fingerprint" to profile.fingerPrint
    )
}
