package com.belvetec.ang.core

object BoundedWakeLockPolicy {
    /**
     * Every computed budget is capped at this value.
     */
    private const val MAX_BOUNDED_CHECK_TIMEOUT_MS = 21000L
    private const val COMPLETION_RESERVE_MS = 2000L

    /** Only acquire a lease while the screen is known to be off. */
    fun shouldAcquire(isInteractive: Boolean?): Boolean = isInteractive == false

    /** One probe timeout per probe, one retry delay between probes, plus a completion reserve. */
    fun healthCheckTimeoutMillis(
        probeTimeoutMillis: Long,
        failureLimit: Int,
        retryDelayMillis: Long,
    ): Long {
        // A limit of zero or less counts as one probe. For example, 5000 ms, limit 3 and delay
        // 1000 give 5000*3 + 1000*2 + 2000 = 19000. Limit 4 gives 25000, which is capped to 21000.
        val probes = failureLimit.coerceAtLeast(1)
        val handshake = probeTimeoutMillis.coerceIn(0, MAX_BOUNDED_CHECK_TIMEOUT_MS)
        val retryDelay = retryDelayMillis.coerceIn(0, MAX_BOUNDED_CHECK_TIMEOUT_MS)
        val boundedProbes = probes.toLong()
        val potentialRetries = (boundedProbes - 1).coerceAtLeast(0)
        return (handshake * boundedProbes + retryDelay * potentialRetries + COMPLETION_RESERVE_MS)
            .coerceAtMost(MAX_BOUNDED_CHECK_TIMEOUT_MS)
            .coerceAtLeast(1)
    }

    /**
     * Sum the actual handshake budget for every potential round plus the completion reserve.
     */
    fun healthCheckTimeoutMillis(
        probeTimeoutsMillis: List<Long>,
        retryDelayMillis: Long,
    ): Long {
        // An empty list counts as one zero-length probe, so the result is the 2000 reserve.
        val timeouts = probeTimeoutsMillis.ifEmpty { listOf(0L) }
        // The running sum is capped at each step, so a long list cannot overflow.
        val handshakeBudget = timeouts.fold(0L) { total, value ->
            (total + value.coerceIn(0L, MAX_BOUNDED_CHECK_TIMEOUT_MS))
                .coerceAtMost(MAX_BOUNDED_CHECK_TIMEOUT_MS)
        }
        // Retries fall only between probes, so there is one fewer than the list size.
        val potentialRetries = (timeouts.size - 1).coerceAtLeast(0)
        val retryBudget = retryDelayMillis.coerceIn(0L, MAX_BOUNDED_CHECK_TIMEOUT_MS) * potentialRetries
        return (handshakeBudget + retryBudget + COMPLETION_RESERVE_MS)
            .coerceAtMost(MAX_BOUNDED_CHECK_TIMEOUT_MS)
            .coerceAtLeast(1)
    }

    /** A reload takes its own lease only when automatic recovery does not already hold one. */
    fun shouldAcquireReloadLease(automaticRecoveryHasLease: Boolean): Boolean = !automaticRecoveryHasLease
}
