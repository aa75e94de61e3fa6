/*
 * Converts stored routing data to user-facing text and back. Built-in rule remarks, outbound tags,
 * domain strategies and network values map to localized strings from the given Context, and each
 * rule condenses to a one-line summary. Option lists pair a displayed label with the raw value
 * that gets stored, and resolveOptionValue reverses that pairing for a picked or typed label. The
 * object keeps no mutable state, and strings are read from the Context on every call.
 */
package com.belvetec.ang.ui

import android.content.Context
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.RulesetItem

object RoutingUiFormatter {
    /**
     * Keys are exact remark texts, matched case- and whitespace-sensitively. Several resources can
     * be reached from both an English and a Chinese key, so either spelling shows the same label.
     */
    private val REMARK_RESOURCES = mapOf(
        "Bypass bittorrent" to R.string.routing_builtin_bittorrent_direct,
        "Block udp443" to R.string.routing_builtin_block_udp443,
        "Direct LAN IP" to R.string.routing_builtin_lan_ip_direct,
        "Direct LAN domains" to R.string.routing_builtin_lan_domains_direct,
        "Bypass Iran domains" to R.string.routing_builtin_iran_domains_direct,
        "Bypass Iran IP" to R.string.routing_builtin_iran_ip_direct,
        "Bypass Russia domains" to R.string.routing_builtin_russia_domains_direct,
        "Bypass Russia IP" to R.string.routing_builtin_russia_ip_direct,
        "绕过bittorrent" to R.string.routing_builtin_bittorrent_direct,
        "阻断udp443" to R.string.routing_builtin_block_udp443,
        "代理Google" to R.string.routing_builtin_google_proxy,
        "绕过局域网IP" to R.string.routing_builtin_lan_ip_direct,
        "绕过局域网域名" to R.string.routing_builtin_lan_domains_direct,
        "绕过中国公共DNSIP" to R.string.routing_builtin_china_dns_ip_direct,
        "绕过中国公共DNS域名" to R.string.routing_builtin_china_dns_domains_direct,
        "绕过中国IP" to R.string.routing_builtin_china_ip_direct,
        "绕过中国域名" to R.string.routing_builtin_china_domains_direct,
        "代理海外公共DNSIP" to R.string.routing_builtin_foreign_dns_ip_proxy,
        "代理海外公共DNS域名" to R.string.routing_builtin_foreign_dns_domains_proxy,
        "代理IP" to R.string.routing_builtin_foreign_ip_proxy,
        "代理GFW" to R.string.routing_builtin_gfw_proxy,
        "最终直连" to R.string.routing_builtin_final_direct,
        "最终代理" to R.string.routing_builtin_final_proxy,
    )

    /**
     * Null becomes an empty string. A remark with no map entry, such as a user-named rule, comes
     * back unchanged.
     */
    fun localizedRemark(context: Context, remark: String?): String {
        val value = remark.orEmpty()
        return REMARK_RESOURCES[value]?.let { context.getString(it) } ?: value
    }

    fun actionLabel(context: Context, outboundTag: String): String {
        // Any tag other than the three built-ins is treated as a server name and put into the
        // server label format, so even an empty tag gets a server label.
        return when (outboundTag) {
            "direct" -> context.getString(R.string.routing_action_direct)
            "block" -> context.getString(R.string.routing_action_block)
            "proxy" -> context.getString(R.string.routing_action_proxy)
            else -> context.getString(R.string.routing_action_server, outboundTag)
        }
    }

    fun actionOptions(context: Context, profileRemarks: List<String>): List<RoutingDisplayOption> {
        val builtIns = listOf(
            RoutingDisplayOption(context.getString(R.string.routing_action_proxy), "proxy"),
            RoutingDisplayOption(context.getString(R.string.routing_action_direct), "direct"),
            RoutingDisplayOption(context.getString(R.string.routing_action_block), "block")
        )
        // distinct keeps the first occurrence of each remark, so two profiles with the same remark
        // give one option. Servers follow the three built-ins in input order.
        val servers = profileRemarks
            .distinct()
            .map { RoutingDisplayOption(context.getString(R.string.routing_action_server, it), it) }
        return builtIns + servers
    }

    fun domainStrategyLabel(context: Context, value: String): String {
        // Matching is exact and case-sensitive, so any other value, including a differently cased
        // spelling, shows the as-is label.
        return when (value) {
            "IPIfNonMatch" -> context.getString(R.string.routing_domain_strategy_ip_if_no_match)
            "IPOnDemand" -> context.getString(R.string.routing_domain_strategy_ip_on_demand)
            else -> context.getString(R.string.routing_domain_strategy_as_is)
        }
    }

    fun networkLabel(context: Context, value: String?): String {
        // Trimming and lowercasing let " TCP " match tcp. Null, blank or combined values such as
        // "tcp,udp" fall to the all-networks label.
        return when (value?.trim()?.lowercase()) {
            "tcp" -> context.getString(R.string.routing_network_tcp)
            "udp" -> context.getString(R.string.routing_network_udp)
            else -> context.getString(R.string.routing_network_all)
        }
    }

    fun networkOptions(context: Context): List<RoutingDisplayOption> {
        return listOf(
            RoutingDisplayOption(context.getString(R.string.routing_network_all), ""),
            RoutingDisplayOption(context.getString(R.string.routing_network_tcp), "tcp"),
            RoutingDisplayOption(context.getString(R.string.routing_network_udp), "udp")
        )
    }

    fun ruleSummary(context: Context, rule: RulesetItem): String {
        val parts = mutableListOf<String>()
        // Only the first non-empty selector is summarized, so a rule with both domains and IPs
        // reports just its domain count.
        when {
            !rule.domain.isNullOrEmpty() -> parts.add(context.getString(R.string.routing_summary_domains, rule.domain.orEmpty().size))
            !rule.ip.isNullOrEmpty() -> parts.add(context.getString(R.string.routing_summary_ip, rule.ip.orEmpty().size))
            !rule.process.isNullOrEmpty() -> parts.add(context.getString(R.string.routing_summary_apps, rule.process.orEmpty().size))
            else -> parts.add(context.getString(R.string.routing_summary_all_traffic))
        }
        rule.port?.takeIf { it.isNotBlank() }?.let { parts.add(context.getString(R.string.routing_summary_ports, it)) }
        rule.protocol?.takeIf { it.isNotEmpty() }?.let {
            // For example, protocols ["http", "tls"] become "HTTP, TLS".
            val value = it.joinToString(", ") { part -> part.uppercase() }
            parts.add(context.getString(R.string.routing_summary_traffic_type, value))
        }
        rule.network?.takeIf { it.isNotBlank() }?.let { parts.add(networkLabel(context, it)) }
        // A rule with three domains and network "udp" yields the domains part and the UDP label,
        // joined by a bullet.
        return parts.joinToString(" • ")
    }

    fun resolveOptionValue(options: List<RoutingDisplayOption>, displayedText: String): String {
        // Labels are compared exactly, without trimming. Text matching no label is taken as a raw
        // value and trimmed, so a typed server name passes through.
        return options.firstOrNull { it.label == displayedText }?.value ?: displayedText.trim()
    }
}
