package com.belvetec.ang.handler

import android.content.Context
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import com.belvetec.ang.R
import com.belvetec.ang.account.GatewayEndpointConfig
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.LogUtil
import java.util.Locale

/** Settings read from the settings store, with their defaults. */
object SettingsManager {
    /** The subscription the app ships with: the gateway's anonymous subscription. */
    const val MANAGED_SUBSCRIPTION_ID = "bundled_fluffy_tunnel"
    internal const val MANAGED_UPDATE_INTERVAL_MINUTES = 180L

    private const val DEFAULT_SOCKS_PORT = 10808
    private const val DEFAULT_MTU = 1500
    private const val DEFAULT_REAL_PING_CONCURRENCY = 6
    private const val DEFAULT_DELAY_TEST_URL = "https://edge.probe-host.example/probe/204"
    private const val SECOND_DELAY_TEST_URL = "https://probe-host.example/probe/204"
    private val DEFAULT_SECURE_DNS_ENDPOINTS = listOf("https://1.1.1.1/dns-query", "https://1.0.0.1/dns-query")

    /** Addresses of the tun interface: the device side of a /30 (and /126) and the router side. */
    data class VpnInterfaceAddressConfig(val ipv4Client: String, val ipv4Router: String, val ipv6Client: String)

    /** Private ranges to choose from, for networks where the first one is taken. */
    private val VPN_INTERFACE_ADDRESS_CONFIGS = listOf(
        VpnInterfaceAddressConfig("10.10.14.1", "10.10.14.2", "fc00::10:10:14:1"),
        VpnInterfaceAddressConfig("10.1.0.1", "10.1.0.2", "fc00::10:1:0:1"),
        VpnInterfaceAddressConfig("172.31.0.1", "172.31.0.2", "fc00::172:31:0:1"),
        VpnInterfaceAddressConfig("192.168.100.1", "192.168.100.2", "fc00::192:168:100:1")
    )

    /** Applies the log level and adds the app's managed subscription when it is missing. */
    fun initApp(context: Context) {
        LogUtil.refreshLogLevel()
        if (MmkvManager.decodeSubscription(MANAGED_SUBSCRIPTION_ID) == null) {
            MmkvManager.encodeSubscription(
                MANAGED_SUBSCRIPTION_ID,
                SubscriptionItem(
                    remarks = context.getString(R.string.app_name),
                    url = managedSubscriptionUrls().first(),
                    autoUpdate = true,
                    updateInterval = MANAGED_UPDATE_INTERVAL_MINUTES
                )
            )
        }
    }

    /** "pref_ui_mode_night": "1" light, "2" dark, anything else follows the system. */
    fun setNightMode() {
        AppCompatDelegate.setDefaultNightMode(
            when (MmkvManager.decodeSettingsString("pref_ui_mode_night")) {
                "1" -> AppCompatDelegate.MODE_NIGHT_NO
                "2" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /** The managed subscription, as long as it still points at the gateway. */
    fun isAppManagedSubscription(guid: String, url: String): Boolean =
        guid == MANAGED_SUBSCRIPTION_ID && url.trim() in managedSubscriptionUrls()

    /** The managed subscription is fetched from the gateway and then its mirrors; others from their URL. */
    fun getSubscriptionEndpointCandidates(guid: String, url: String): List<String> =
        if (isAppManagedSubscription(guid, url)) managedSubscriptionUrls() else listOf(url)

    private fun managedSubscriptionUrls(): List<String> = GatewayEndpointConfig.anonymousSubscriptions().map { it.url }

    fun getSocksPort(): Int = portSetting("pref_socks_port", DEFAULT_SOCKS_PORT)

    /** The local HTTP inbound sits next to the SOCKS one. */
    fun getHttpPort(): Int = getSocksPort() + 1

    /** "pref_language": "auto" or missing follows the system, else a language tag such as "ru". */
    fun getLocale(): Locale {
        val language = MmkvManager.decodeSettingsString("pref_language").orEmpty()
        return if (language.isBlank() || language == "auto") {
            Resources.getSystem().configuration.locales[0]
        } else {
            Locale.forLanguageTag(language)
        }
    }

    fun getCurrentVpnInterfaceAddressConfig(): VpnInterfaceAddressConfig {
        val index = MmkvManager.decodeSettingsString("pref_vpn_interface_address_config_index")?.toIntOrNull() ?: 0
        return VPN_INTERFACE_ADDRESS_CONFIGS.getOrElse(index) { VPN_INTERFACE_ADDRESS_CONFIGS[0] }
    }

    /** Whether local network traffic stays outside the tunnel. */
    fun routingRulesetsBypassLan(): Boolean = MmkvManager.decodeSettingsBool("pref_bypass_lan", true)

    /** "pref_routing_domain_strategy": AsIs, IPIfNonMatch or IPOnDemand, as the core's routing takes it. */
    fun getRoutingDomainStrategy(): String =
        MmkvManager.decodeSettingsString("pref_routing_domain_strategy")?.takeIf { it.isNotBlank() } ?: "AsIs"

    /** The enabled rules the next core config routes by: the user's, with the Russian sites preset when it is on. */
    fun getRuntimeRoutingRules(context: Context): List<RulesetItem> =
        RussianSitesRoutingManager.composeRuntimeRules(context, MmkvManager.decodeRoutingRulesets().orEmpty())
            .filter { it.enabled }

    /** "pref_vpn_mtu", within what Android accepts for an IPv6-capable interface. */
    fun getVpnMtu(): Int =
        MmkvManager.decodeSettingsString("pref_vpn_mtu")?.toIntOrNull()?.takeIf { it in 1280..9000 } ?: DEFAULT_MTU

    /** The tun interface is served by the HEV tun-to-SOCKS worker unless turned off. */
    fun isUsingHevTun(): Boolean = MmkvManager.decodeSettingsBool("pref_use_hev_tunnel", true)

    fun getRealPingConcurrency(): Int =
        MmkvManager.decodeSettingsString("pref_real_ping_concurrency")?.toIntOrNull()?.takeIf { it > 0 }
            ?: DEFAULT_REAL_PING_CONCURRENCY

    /** The delay-test URL ("pref_delay_test_url"), or with [second] the fixed fallback one. */
    fun getDelayTestUrl(second: Boolean = false): String =
        if (second) {
            SECOND_DELAY_TEST_URL
        } else {
            MmkvManager.decodeSettingsString("pref_delay_test_url")?.takeIf { it.isNotBlank() } ?: DEFAULT_DELAY_TEST_URL
        }

    /** The DNS-over-HTTPS (JSON) endpoints of the secure endpoint DNS: "pref_secure_dns_endpoints", comma-separated. */
    fun getSecureDnsEndpoints(): List<String> =
        MmkvManager.decodeSettingsString("pref_secure_dns_endpoints")?.split(',')?.map(String::trim)?.filter(String::isNotBlank)
            ?.takeIf { it.isNotEmpty() } ?: DEFAULT_SECURE_DNS_ENDPOINTS

    private fun portSetting(key: String, defaultPort: Int): Int =
        MmkvManager.decodeSettingsString(key)?.toIntOrNull()?.takeIf { it in 1025..65534 } ?: defaultPort
}
