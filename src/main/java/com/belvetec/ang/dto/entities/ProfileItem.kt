package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/**
 * One stored server profile, kept as JSON. Every field has a default, so Gson keeps the defaults
 * of fields a stored JSON lacks. createdAtMs is left out of the profile's identity by its users.
 */
data class ProfileItem(
    val configType: EConfigType = EConfigType.VMESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    val server: String? = null,
    val serverPort: String? = null,
    val password: String? = null,
    var description: String? = null,
    var lastResort: Boolean = false,
    var useSystemDnsForEndpoint: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis(),
    // What the share link or config file carries for the core's outbound. password holds the
    // vmess/vless id, and path the gRPC service name or the mKCP seed.
    val method: String? = null,
    val username: String? = null,
    val flow: String? = null,
    val network: String? = null,
    val headerType: String? = null,
    val host: String? = null,
    val path: String? = null,
    val mode: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val alpn: String? = null,
    val fingerPrint: String? = null,
    val insecure: Boolean? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val secretKey: String? = null,
    val preSharedKey: String? = null,
    val localAddress: String? = null,
    val reserved: String? = null,
    val mtu: Int? = null,
    val obfsPassword: String? = null,
    val portHopping: String? = null
)
