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
    val createdAtMs: Long = System.currentTimeMillis()
)
