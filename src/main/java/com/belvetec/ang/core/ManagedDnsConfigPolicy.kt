/*
 * Edits a V2rayConfig in place: apply installs fixed DNS servers and host mappings and routes the
 * dns-module inbound, while enableLocalResolver sends port 53 traffic from the tunnel inbound to a
 * dns outbound. Both insert their rule at index 0 so it is matched before existing rules.
 */
package com.belvetec.ang.core

import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.V2rayConfig

object ManagedDnsConfigPolicy {
    fun apply(
        v2rayConfig: V2rayConfig,
        hosts: MutableMap<String, Any>,
        proxyBalancerTag: String?
    ) {
        // The caller's hosts map is mutated and then shared by the new DNS block.
        hosts["dns.adguard-dns.com"] = AppConfig.DNS_ADGUARD_ADDRESSES
        hosts["cloudflare-dns.com"] = AppConfig.DNS_CLOUDFLARE_DNS_ADDRESSES
        v2rayConfig.dns = V2rayConfig.DnsBean(
            ArrayList(AppConfig.MANAGED_DNS_SERVERS),
            hosts,
            null,
            null,
            null,
            false,
            "dns-module"
        )
        // With a balancer tag, DNS queries use the proxy balancer; otherwise they go to the proxy
        // outbound.
        val rule = if (proxyBalancerTag != null) {
            V2rayConfig.RoutingBean.RulesBean(
                inboundTag = arrayListOf("dns-module"),
                balancerTag = proxyBalancerTag
            )
        } else {
            V2rayConfig.RoutingBean.RulesBean(
                inboundTag = arrayListOf("dns-module"),
                outboundTag = "proxy"
            )
        }
        v2rayConfig.routing.rules.add(0, rule)
    }

    fun enableLocalResolver(v2rayConfig: V2rayConfig, useHevTun: Boolean) {
        val inbound = if (useHevTun) "socks" else "tun"
        // Checks for an existing rule so repeated calls add no duplicate route or outbound.
        val hasDnsRule = v2rayConfig.routing.rules.any { rule ->
            rule.inboundTag == listOf(inbound) &&
                rule.outboundTag == "dns-out" &&
                rule.port == "53"
        }
        if (!hasDnsRule) {
            v2rayConfig.routing.rules.add(
                0,
                V2rayConfig.RoutingBean.RulesBean(
                    outboundTag = "dns-out",
                    port = "53",
                    inboundTag = arrayListOf(inbound)
                )
            )
        }
        if (v2rayConfig.outbounds.none { it.protocol == "dns" && it.tag == "dns-out" }) {
            v2rayConfig.outbounds.add(
                V2rayConfig.OutboundBean(protocol = "dns", tag = "dns-out")
            )
        }
    }
}
