/*
 * Accepts a billing return URL only if it is https on one fixed host, has no user info and matches
 * an allowed path exactly.
 */
package com.belvetec.ang.account

import java.net.URI

internal object BillingReturnUrlPolicy {
    private val allowedPaths = setOf(
        "/mobile/payment/return",
        "/checkout/success",
        "/checkout/fail"
    )

    fun isExpected(rawUrl: String?): Boolean {
        // Null or unparsable input yields false.
        val url = rawUrl?.let { source -> runCatching { URI(source) }.getOrNull() } ?: return false
        return url.scheme.equals("https", ignoreCase = true) &&
                url.host.equals("vpn-service.example", ignoreCase = true) &&
                url.rawUserInfo == null &&
                url.rawPath in allowedPaths
    }
}
