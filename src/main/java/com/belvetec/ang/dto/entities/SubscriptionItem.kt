package com.belvetec.ang.dto.entities

/** A subscription; updateInterval is in minutes, lastUpdated and expireAt are epoch values. */
data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    var lastUpdated: Long = 0L,
    val autoUpdate: Boolean = false,
    val updateInterval: Long = 1440L,
    val userAgent: String? = null,
    val allowInsecureUrl: Boolean = false,
    val filter: String? = null,
    var expireAt: Long = 0L
)
