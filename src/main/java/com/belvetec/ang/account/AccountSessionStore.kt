/*
 * Persists the signed-in session as a single JSON string under one settings key. load parses and
 * validates that string, save validates and writes it, and the two update methods read, modify and
 * save under the same object lock, so no concurrent save can interleave between their read and
 * their write. Every method is synchronized on the object, and the updates call load and save
 * reentrantly under that one monitor.
 */
package com.belvetec.ang.account

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil

/**
 * The signed-in account, kept as one JSON value in the shared settings so that a save replaces it
 * whole. Blocking; a failed write throws and the callers decide what it means. Nothing here logs,
 * so the access token never reaches the log.
 */
internal object AccountSessionStore {
    /**
     * Changing this key leaves every existing record unread, so every user would appear signed
     * out.
     */
    private const val KEY_SESSION = "account_session_v1"

    @Synchronized
    fun load(): AccountSession? {
        val raw = MmkvManager.decodeSettingsString(KEY_SESSION) ?: return null
        // A record that no longer parses or holds no usable token counts as signed out.
        return JsonUtil.fromJsonSafe(raw, AccountSession::class.java)?.takeIf {
            // An invalid record is treated exactly like no record but is not deleted here; it
            // stays until the next save or clear replaces it.
            AccountCredentialRules.isValidAccessToken(it.accessToken) && !it.username.isNullOrBlank()
        }
    }

    @Synchronized
    fun save(session: AccountSession) {
        // require throws IllegalArgumentException before anything is written, so an invalid token
        // never overwrites a stored session.
        require(AccountCredentialRules.isValidAccessToken(session.accessToken)) { "Invalid access token" }
        // check turns a false result from the settings write into an IllegalStateException, which
        // reaches the caller.
        check(MmkvManager.encodeSettings(KEY_SESSION, JsonUtil.toJson(session))) { "Account session was not stored" }
    }

    @Synchronized
    fun clear() {
        MmkvManager.removeSettings(KEY_SESSION)
    }

    /** After a fulfilled payment: the new expiry, and the status a successful refresh gives. */
    @Synchronized
    fun updateSubscriptionExpiry(expiresAtEpochSeconds: Long) {
        // With no valid stored session, nothing is written and the new expiry is dropped.
        val session = load() ?: return
        save(session.withRefreshedExpiry(expiresAtEpochSeconds))
    }

    /**
     * After a successful bearer subscription fetch: the traffic counts of its subscription-userinfo
     * header, and its expiry when the header carries one.
     */
    @Synchronized
    fun updateTraffic(metadata: AccountTrafficMetadata) {
        val session = load() ?: return
        // The traffic counts replace the stored ones exactly as the metadata gives them.
        val updated = session.copy(trafficUsedBytes = metadata.usedBytes, trafficLimitBytes = metadata.limitBytes)
        // Expiry and status change only when the header carried an expiry; otherwise the stored
        // expiry and status stay as they were.
        save(metadata.expireAtEpochSeconds?.let { updated.withRefreshedExpiry(it) } ?: updated)
    }

    /**
     * Expiry and status always change together, with the status computed from the new expiry.
     */
    private fun AccountSession.withRefreshedExpiry(expiresAtEpochSeconds: Long) = copy(
        expireAtEpochSeconds = expiresAtEpochSeconds,
        status = AccountAccessPolicy.statusAfterSuccessfulSubscriptionRefresh(expiresAtEpochSeconds),
    )
}
