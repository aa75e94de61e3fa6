package com.belvetec.ang.util

import java.security.GeneralSecurityException

/**
 * Subscription payloads may come encrypted, marked by a leading "FT1:". This build holds no key
 * for that format, so such a payload is refused; any other content is returned as it is.
 */
object SubscriptionPayloadCipher {
    private const val MARKER = "FT1:"

    fun decryptIfEncrypted(content: String): String {
        if (!content.trimStart().startsWith(MARKER)) return content
        throw GeneralSecurityException("FT1 payload cannot be decrypted: no key is available")
    }
}
