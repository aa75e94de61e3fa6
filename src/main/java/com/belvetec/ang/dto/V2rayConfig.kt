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
    var policy: PolicyBean? = null
) {
    data class DnsBean(
        val servers: ArrayList<Any>? = null,
        val hosts: Map<String, Any>? = null,
        val clientIp: String? = null,
        val disableCache: Boolean? = null,
        val queryStrategy: String? = null,
        val disableFallback: Boolean? = null,
        val tag: String? = null
    )

    data class RoutingBean(
        var domainStrategy: String? = null,
        val rules: ArrayList<RulesBean> = arrayListOf(),
        var balancers: List<BalancerBean>? = null
    ) {
        data class RulesBean(
            val type: String = "field",
            val inboundTag: ArrayList<String>? = null,
            var outboundTag: String? = null,
            var balancerTag: String? = null,
            val port: String? = null
        )

        data class BalancerBean(val tag: String = "")
    }

    data class OutboundBean(
        val tag: String? = "proxy",
        val protocol: String? = null
    ) {
        class StreamSettingsBean {
            class FinalMaskBean {
                data class MaskBean(val type: String, val settings: MaskSettingsBean? = null) {
                    data class MaskSettingsBean(
                        val mode: String? = null,
                        val interval: String? = null,
                        val remotePorts: String? = null
                    )
                }
            }
        }
    }

    data class PolicyBean(
        var levels: Map<String, LevelBean> = emptyMap(),
        var system: Any? = null
    ) {
        data class LevelBean(
            val statsUserUplink: Boolean? = null,
            val statsUserDownlink: Boolean? = null
        )
    }
}
