package com.belvetec.ang.dto.entities

/** One routing rule; a rule without matchers, on every port and network, catches all traffic. */
data class RulesetItem(
    val remarks: String? = "",
    val ip: List<String>? = null,
    val domain: List<String>? = null,
    val outboundTag: String = "",
    val port: String? = null,
    val network: String? = null,
    val protocol: List<String>? = null,
    val process: List<String>? = null,
    val enabled: Boolean = true,
    val locked: Boolean = false
)
