/*
 * Maps a local account session to the reason, if any, that the tunnel must not start, and derives
 * the status to persist after a subscription refresh. Status strings are trimmed and uppercased
 * before comparison, and expiry is compared in epoch seconds.
 */
package com.belvetec.ang.account

object AccountAccessPolicy {
    fun blockReason(
        session: AccountSession?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
    ): AccountAccessBlockReason? {
        val account = session ?: return null
        val status = normalizeStatus(account.status)
        return when {
            status == "EXPIRED" || isExpired(account.expireAtEpochSeconds, nowEpochSeconds) -> {
                AccountAccessBlockReason.EXPIRED
            }

            // A missing or blank status counts as active, and only then is traffic exhaustion
            // checked.
            status == null || status == "ACTIVE" -> {
                if (AccountTrafficAccessPolicy.isExhausted(account)) {
                    AccountAccessBlockReason.TRAFFIC_EXHAUSTED
                } else {
                    null
                }
            }

            else -> AccountAccessBlockReason.INACTIVE
        }
    }

    /**
     * A null, zero or negative expiry means no expiry, and an expiry equal to now already counts
     * as expired.
     */
    fun isExpired(expiresAtEpochSeconds: Long?, nowEpochSeconds: Long): Boolean = expiresAtEpochSeconds != null &&
        expiresAtEpochSeconds > 0L && expiresAtEpochSeconds <= nowEpochSeconds

    /** Converts a successful subscription refresh into the local status to persist. */
    fun statusAfterSuccessfulSubscriptionRefresh(
        expiresAtEpochSeconds: Long?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
    ): String? {
        val expiresAt = expiresAtEpochSeconds ?: return null
        return if (isExpired(expiresAt, nowEpochSeconds)) "EXPIRED" else "ACTIVE"
    }

    internal fun normalizeStatus(rawStatus: String?): String? = rawStatus?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.uppercase()
}
