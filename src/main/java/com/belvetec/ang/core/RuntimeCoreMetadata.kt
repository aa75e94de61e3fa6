package com.belvetec.ang.core

import com.belvetec.ang.service.RuntimeHealthProxyEndpoint

/**
 * Metadata kept beside the running core: the health proxy endpoint and the loopback proxy
 * credentials. The password is redacted from [toString].
 */
internal data class RuntimeCoreMetadata(
    val healthProxyEndpoint: RuntimeHealthProxyEndpoint?,
    val usesSystemDnsForEndpoint: Boolean,
    val accountProxyPort: Int? = null,
    val accountProxyPassword: String? = null
) {
    /**
     * Written by hand so logging never prints the password; new fields must be added here too.
     */
    override fun toString(): String =
        "RuntimeCoreMetadata(healthProxyEndpoint=$healthProxyEndpoint, " +
            "usesSystemDnsForEndpoint=$usesSystemDnsForEndpoint, accountProxyPort=$accountProxyPort, " +
            "accountProxyPassword=<redacted>)"
}
