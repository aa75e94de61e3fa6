/*
 * A gateway URL plus a flag set true for mirror entries.
 */
package com.belvetec.ang.account

data class GatewayEndpoint(
    val url: String,
    val cdnSafeDeviceHeader: Boolean
)
