package com.belvetec.ang.account

/** Validation for the backend access credential. */
internal object AccountCredentialRules {
    private const val MAX_ACCESS_TOKEN_LENGTH = 4_096

    /**
     * Checks only whether [value] can be sent as an HTTP credential.
     * Any non-blank value of printable, non-space ASCII characters up to the length limit is accepted.
     */
    fun isValidAccessToken(value: String?): Boolean = if (value.isNullOrBlank() || value.length > MAX_ACCESS_TOKEN_LENGTH) {
        false
    } else {
        // Codes 33 to 126 are printable ASCII without space, so spaces, control characters and
        // line breaks are rejected.
        value.all { character -> character.code in 33..126 }
    }
}
