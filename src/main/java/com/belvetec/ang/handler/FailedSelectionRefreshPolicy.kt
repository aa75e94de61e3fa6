/*
 * Decides whether a failed automatic-selection pass may refresh a subscription, working only from
 * timestamps the caller passes in.
 */
package com.belvetec.ang.handler

/** Whether a failed selection pass may fetch a subscription again. */
object FailedSelectionRefreshPolicy {
    /**
     * Five minutes in milliseconds.
     */
    const val MIN_ATTEMPT_INTERVAL_MS = 5 * 60_000L

    /**
     * Not when the subscription was updated since the pass read it (the update already brought
     * new servers), nor within MIN_ATTEMPT_INTERVAL_MS of the last attempt. An attempt stamped in
     * the future (the clock went back) does not block.
     */
    fun canAttempt(
        nowMs: Long,
        lastAttemptMs: Long,
        discoveryLastUpdated: Long,
        currentLastUpdated: Long
    ): Boolean {
        // Any difference between the two update stamps, in either direction, refuses the attempt.
        if (currentLastUpdated != discoveryLastUpdated) return false
        // lastAttemptMs <= 0 means never attempted; with now at 1_000_000 and the last attempt at
        // 800_000, the 200_000 gap is under 300_000, so the attempt is refused.
        return lastAttemptMs <= 0L || lastAttemptMs > nowMs || nowMs - lastAttemptMs >= MIN_ATTEMPT_INTERVAL_MS
    }
}
