package com.belvetec.ang.service

import java.util.HashMap

/**
 * Validation work that may start after network connectivity is already verified.
 *
 * Every implicit trigger uses the same cancellable delay: only the most recent
 * pending trigger can start, and a newer trigger replaces an older one.
 */
class PostRecoveryOptimizationPolicy(
    private val delayMillis: Long,
    private val minIntervalMillis: Long,
) {
    data class Pending(
        val id: Long,
        val rateKey: String,
        val dueAtMillis: Long
    )

    private val lastStartedAt = HashMap<String, Long>()
    private var nextId = 0L
    private var pending: Pending? = null

    init {
        require(delayMillis >= 0L)
        require(minIntervalMillis >= 0L)
    }

    /**
     * Only automatic triggers without an active user selection are scheduled.
     * When the last start under the same rate key is too recent, the trigger is
     * dropped, or with `deferIfRateLimited` delayed until the interval expires.
     */
    @Synchronized
    fun onVerified(
        nowMillis: Long,
        rateKey: String?,
        automatic: Boolean,
        userSelectionActive: Boolean,
        delayOverrideMillis: Long? = null,
        deferIfRateLimited: Boolean = false,
    ): Pending? {
        if (!automatic || userSelectionActive || rateKey.isNullOrBlank()) return null
        var dueAt = nowMillis + (delayOverrideMillis ?: delayMillis)
        val lastStart = lastStartedAt[rateKey]
        if (lastStart != null && nowMillis - lastStart < minIntervalMillis) {
            if (!deferIfRateLimited) return null
            // A rate-limited trigger waits until the interval ends. E.g. delay 5000, interval
            // 60000, last start 10000, now 30000 gives due at max(35000, 70000) = 70000.
            dueAt = maxOf(dueAt, lastStart + minIntervalMillis)
        }

        nextId += 1
        // Replacing the pending trigger makes the older id fail the id check in tryStart.
        return Pending(nextId, rateKey, dueAt).also { pending = it }
    }

    @Synchronized
    fun cancel() {
        pending = null
    }

    /**
     * Clears the rate limits of every key starting with [prefix].
     */
    @Synchronized
    fun resetRateLimits(prefix: String) {
        // An empty prefix matches and clears every key.
        lastStartedAt.keys.removeAll { it.startsWith(prefix) }
    }

    /**
     * Converts a due trigger into the single optimization that may begin.
     */
    @Synchronized
    fun tryStart(id: Long, nowMillis: Long): Boolean {
        val current = pending ?: return false
        // A stale id or an early call leaves the pending trigger in place.
        if (current.id != id || nowMillis < current.dueAtMillis) return false
        pending = null
        // The interval counts from actual starts, not from scheduling.
        lastStartedAt[current.rateKey] = nowMillis
        return true
    }
}
