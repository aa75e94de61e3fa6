/*
 * Tells whether a signed-in session or an anonymous trial has used up its allowance. Both paths
 * share one byte comparison, and the trial check also counts an expiry that has been reached.
 */
package com.belvetec.ang.account

/** Traffic allowance checks; a missing or zero limit means unlimited traffic. */
internal object AccountTrafficAccessPolicy {
    fun isExhausted(session: AccountSession): Boolean =
        isExhausted(session.trafficUsedBytes, session.trafficLimitBytes)

    /**
     * The anonymous trial as TrialAccessStore keeps it. It is used up when its traffic is, or when
     * the subscription header gave it an expiry that has been reached; no record means no trial
     * data yet.
     */
    fun isExhausted(
        trial: AccountTrafficMetadata?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
    ): Boolean = trial != null && (
        isExhausted(trial.usedBytes, trial.limitBytes) ||
            AccountAccessPolicy.isExpired(trial.expireAtEpochSeconds, nowEpochSeconds)
        )

    /**
     * Exhausted only when both counts are present and the limit is positive. For example, 5 GiB
     * used of a 5 GiB limit is exhausted because the test is >=; a limit of 0 is never exhausted,
     * and neither is a missing used count.
     */
    private fun isExhausted(usedBytes: Long?, limitBytes: Long?): Boolean =
        usedBytes != null && limitBytes != null && limitBytes > 0L && usedBytes >= limitBytes
}
