/*
 * Describes one subscription fetch: URL, optional bearer token and a device-header flag.
 */
package com.belvetec.ang.account

internal data class SubscriptionRequestTarget(
    val url: String,
    val bearerToken: String? = null,
    val cdnSafeDeviceHeader: Boolean = false,
)
