/*
 * Resolves an endpoint host name to addresses through either the system resolver or a secure DNS
 * bootstrap resolver, logs success or failure, and returns the resulting list.
 */
package com.belvetec.ang.util

object EndpointDnsResolver {
    fun resolve(
        host: String,
        ipv6Preferred: Boolean = false,
        useSystemDns: Boolean = false,
    ): List<String>? {
        // A literal IP address needs no lookup, so null is returned.
        if (Utils.isPureIpAddress(host)) return null

        val result =
            if (useSystemDns) {
                SystemDnsEndpointResolver.resolve(host, ipv6Preferred)
            } else {
                SecureDnsBootstrapResolver.resolve(host, ipv6Preferred)
            }
        val path = if (useSystemDns) "system" else "secure"
        if (result.isNullOrEmpty()) {
            LogUtil.w("com.fluffytunnel.android", "$path endpoint DNS failed for $host")
        } else {
            LogUtil.i("com.fluffytunnel.android", "$path endpoint DNS resolved $host")
        }
        return result
    }
}
