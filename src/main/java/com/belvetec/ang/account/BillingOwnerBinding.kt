/*
 * Ties saved billing records to the access token that made them, keeping only a lowercase hex
 * SHA-256 digest of the token and later comparing a stored digest against a presented token.
 */
package com.belvetec.ang.account

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal object BillingOwnerBinding {
    fun fingerprint(accessToken: String): String {
        require(AccountCredentialRules.isValidAccessToken(accessToken))
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accessToken.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    /**
     * Returns false for a missing fingerprint or for a token that fails validation; otherwise it
     * compares the two digests with MessageDigest.isEqual.
     */
    fun belongsTo(storedFingerprint: String?, accessToken: String): Boolean {
        if (storedFingerprint == null) return false
        val expected = runCatching { fingerprint(accessToken) }.getOrNull() ?: return false
        return MessageDigest.isEqual(
            storedFingerprint.toByteArray(StandardCharsets.US_ASCII),
            expected.toByteArray(StandardCharsets.US_ASCII)
        )
    }
}
