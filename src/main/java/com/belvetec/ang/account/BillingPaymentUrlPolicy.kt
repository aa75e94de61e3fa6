/*
 * Accepts a trimmed https URL of up to 4096 characters with a host, no control characters and no
 * user info, and returns null for anything else.
 */
package com.belvetec.ang.account

import java.net.URI

internal object BillingPaymentUrlPolicy {
    private const val MAX_URL_LENGTH = 4096

    fun normalizeHttpsUrl(rawValue: String?): String? {
        val value = rawValue?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_URL_LENGTH } ?: return null
        if (value.any { it.code < 0x20 || it.code == 0x7f }) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) return null
        // Non-ASCII characters come back percent-encoded.
        return uri.toASCIIString()
    }
}
