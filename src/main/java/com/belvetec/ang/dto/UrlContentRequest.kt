package com.belvetec.ang.dto

/**
 * Options for one URL content fetch; every field except url has a default, so callers pass only
 * what differs.
 */
data class UrlContentRequest(
    val url: String?,
    val timeout: Int = 15000,
    val httpPort: Int = 0,
    val userAgent: String? = null,
    /** Whether subscription device headers are sent */
    val includeSubscriptionDeviceHeaders: Boolean = false,
    /** Header name used for the HWID */
    val subscriptionHwidHeaderName: String = "X-Hwid",
    /** Whether the HWID is sent in its compact form */
    val compactSubscriptionHwid: Boolean = false,
    /** Bearer value for the Authorization header, if any */
    val authorizationBearer: String? = null,
)
