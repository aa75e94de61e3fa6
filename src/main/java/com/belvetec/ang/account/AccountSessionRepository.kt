/*
 * Reads the stored session and signs out. Sign-out revokes the token on the server when a session
 * exists, then always clears the local record, so the device is signed out even if the revoke
 * throws.
 */
package com.belvetec.ang.account

/**
 * The account screen's sign-in state: the stored session, and signing out. (Sign-in and registration
 * run in the screen's AccountLoginFlow and RegistrationSubmission, which store the session.)
 */
internal object AccountSessionRepository {
    /** Blocking; a session that cannot be read counts as none. */
    fun currentSession(): AccountSession? = runCatching { AccountSessionStore.load() }.getOrNull()

    /** Revokes the session on the server; the local session is cleared even when that fails. */
    suspend fun logout() {
        try {
            // With no readable session, no revoke request is sent and only the local clear runs.
            // An exception from the revoke still reaches the caller, after the clear in finally.
            currentSession()?.let { AccountApiClient.revokeSession(it.accessToken) }
        } finally {
            AccountSessionStore.clear()
        }
    }
}
