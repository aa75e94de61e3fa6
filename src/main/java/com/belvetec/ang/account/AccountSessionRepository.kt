package com.belvetec.ang.account

/**
 * The account screen's sign-in state: the stored session, and the API calls that change it.
 * Failures of the API arrive as AccountApiException.
 */
internal object AccountSessionRepository {
    /** Blocking; a session that cannot be read counts as none. */
    fun currentSession(): AccountSession? = runCatching { AccountSessionStore.load() }.getOrNull()

    /** Signs in and keeps the session. */
    suspend fun login(login: String, password: String): AccountSession =
        AccountApiClient.login(login, password).also(AccountSessionStore::save)

    /** Creates an account; the caller decides whether its session is kept. */
    suspend fun register(email: String, requestId: String): AccountRegistrationResult =
        AccountApiClient.register(email, requestId)

    /** Revokes the session on the server; the local session is cleared even when that fails. */
    suspend fun logout() {
        try {
            currentSession()?.let { AccountApiClient.revokeSession(it.accessToken) }
        } finally {
            AccountSessionStore.clear()
        }
    }
}
