/*
 * Exception for one endpoint host given conflicting DNS policies by two outbounds, keeping the
 * host and both tags as fields.
 */
package com.belvetec.ang.core

class EndpointDnsPolicyConflictException(
    val host: String,
    val firstOutboundTag: String,
    val secondOutboundTag: String
) : IllegalStateException(
    "VPN endpoint '$host' has conflicting DNS policies for outbounds " +
        "'$firstOutboundTag' and '$secondOutboundTag'"
)
