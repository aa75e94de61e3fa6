/*
 * Models the core's JSON config as nested beans that the app builds, edits and hands to Gson. Most
 * fields are nullable or defaulted, so a bean built with only a few values still constructs.
 * Sections whose shape varies by protocol or transport are typed Any and carry maps or JSON trees
 * as they are. Only routing fields, policy levels and the dns field can be reassigned; the lists
 * are edited in place.
 */
package com.belvetec.ang.dto

/**
 * The parts of the core's JSON config that the app edits; Gson reads and writes it under the
 * core's own field names.
 */
data class V2rayConfig(
    var dns: DnsBean? = null,
    val routing: RoutingBean = RoutingBean(),
    val outbounds: ArrayList<OutboundBean> = arrayListOf(),
    var stats: Any? = null,
    var policy: PolicyBean? = null,
    val inbounds: ArrayList<InboundBean> = arrayListOf()
) {
    /** A listener of the core; [settings] and [sniffing] are written as the core reads them. */
    data class InboundBean(
        val tag: String = "",
        val port: Int? = null,
        val protocol: String = "",
        val listen: String? = null,
        val settings: Any? = null,
        val sniffing: Any? = null
    )

    /**
     * Each server entry is typed Any, so one list can hold bare address strings and option objects
     * side by side.
     */
    data class DnsBean(
        val servers: ArrayList<Any>? = null,
        val hosts: Map<String, Any>? = null,
        val clientIp: String? = null,
        val disableCache: Boolean? = null,
        val queryStrategy: String? = null,
        val disableFallback: Boolean? = null,
        val tag: String? = null
    )

    /**
     * rules is a mutable list that callers append to in place; domainStrategy and balancers are
     * var so they can be replaced after the bean is built.
     */
    data class RoutingBean(
        var domainStrategy: String? = null,
        val rules: ArrayList<RulesBean> = arrayListOf(),
        var balancers: List<BalancerBean>? = null
    ) {
        /**
         * A rule sends matching traffic to outboundTag or to balancerTag. Both are var so an
         * existing rule can be pointed at a new target.
         */
        data class RulesBean(
            val type: String = "field",
            val inboundTag: ArrayList<String>? = null,
            var outboundTag: String? = null,
            var balancerTag: String? = null,
            val port: String? = null,
            val domain: List<String>? = null,
            val ip: List<String>? = null,
            val network: String? = null,
            val protocol: List<String>? = null,
            val process: List<String>? = null
        )

        /**
         * Only the tag is modelled, so Gson drops any other balancer fields when it reads JSON
         * into this type.
         */
        data class BalancerBean(val tag: String = "")
    }

    /**
     * tag defaults to "proxy"; protocol decides which of the OutSettingsBean fields the core
     * reads.
     */
    data class OutboundBean(
        val tag: String? = "proxy",
        val protocol: String? = null,
        val settings: OutSettingsBean? = null,
        val streamSettings: StreamSettingsBean? = null
    ) {
        /** Server settings: vnext (vmess, vless), servers (trojan, shadowsocks, socks), or the WireGuard and Hysteria fields. */
        data class OutSettingsBean(
            val vnext: List<VnextBean>? = null,
            val servers: List<ServersBean>? = null,
            val address: Any? = null,
            val port: Int? = null,
            val version: Int? = null,
            val secretKey: String? = null,
            val mtu: Int? = null,
            val reserved: List<Int>? = null,
            val peers: List<PeerBean>? = null
        ) {
            /**
             * This class has no no-arg constructor, so Gson fills missing JSON fields with null or
             * 0 even though the Kotlin types are non-null.
             */
            data class VnextBean(val address: String, val port: Int, val users: List<UserBean>)

            /**
             * Every parameter has a default, so Gson builds this bean through the no-arg
             * constructor and keeps level at 8 when the JSON omits it.
             */
            data class UserBean(
                val id: String? = null,
                val security: String? = null,
                val encryption: String? = null,
                val flow: String? = null,
                val level: Int = 8
            )

            /**
             * This class has no no-arg constructor, so when Gson reads JSON that has no level,
             * level comes out as 0, not 8.
             */
            data class ServersBean(
                val address: String,
                val port: Int,
                val method: String? = null,
                val password: String? = null,
                val flow: String? = null,
                val users: List<SocksUserBean>? = null,
                val level: Int = 8
            )

            /**
             * pass may be null, for a user entry that has only a name.
             */
            data class SocksUserBean(val user: String, val pass: String?, val level: Int = 8)

            /**
             * endpoint holds host and port in one string; CustomFmt splits it with
             * ShareLink.splitHostPort.
             */
            data class PeerBean(val publicKey: String?, val preSharedKey: String? = null, val endpoint: String)
        }

        /** Transport and security; the per-transport settings are maps written as the core reads them. */
        data class StreamSettingsBean(
            val network: String? = null,
            val security: String? = null,
            val tlsSettings: Any? = null,
            val realitySettings: Any? = null,
            val tcpSettings: Any? = null,
            val wsSettings: Any? = null,
            val grpcSettings: Any? = null,
            val httpSettings: Any? = null,
            val httpupgradeSettings: Any? = null,
            val xhttpSettings: Any? = null,
            val kcpSettings: Any? = null,
            val hysteriaSettings: Any? = null,
            val sockopt: Any? = null,
            val finalmask: FinalMaskBean? = null
        ) {
            /**
             * Only UDP masks are modelled; each entry names its kind in type.
             */
            data class FinalMaskBean(val udp: List<MaskBean>? = null) {
                data class MaskBean(val type: String, val settings: MaskSettingsBean? = null) {
                    /**
                     * All fields are optional, so this one shape serves every mask type.
                     */
                    data class MaskSettingsBean(
                        val mode: String? = null,
                        val interval: String? = null,
                        val remotePorts: String? = null,
                        val password: String? = null
                    )
                }
            }
        }
    }

    /**
     * Keys in levels are level numbers written as strings, the same numbers that the user beans'
     * level fields hold.
     */
    data class PolicyBean(
        var levels: Map<String, LevelBean> = emptyMap(),
        var system: Any? = null
    ) {
        /**
         * When a flag is null the switch is left out; when it is true, per-user traffic stats are
         * on for that level.
         */
        data class LevelBean(
            val statsUserUplink: Boolean? = null,
            val statsUserDownlink: Boolean? = null
        )
    }
}
