/*
 * Normalizes emails by trimming and lowercasing, and accepts them by a loose shape check only.
 */
package com.belvetec.ang.account

import java.util.Locale

object AccountRegistrationRules {
    fun normalizeEmail(value: String): String = value.trim().lowercase(Locale.ROOT)

    fun isValidEmail(value: String): Boolean {
        val candidate = normalizeEmail(value)
        if (candidate.length !in 3..254 || candidate.any(Char::isWhitespace)) return false
        val atIndex = candidate.indexOf('@')
        // The single @ must be at index 1 to 64, so the local part has 1 to 64 characters; "a@b"
        // passes.
        if (atIndex !in 1..64 || atIndex != candidate.lastIndexOf('@')) return false
        val domain = candidate.substring(atIndex + 1)
        return domain.isNotEmpty() && !domain.startsWith('.') && !domain.endsWith('.')
    }
}
