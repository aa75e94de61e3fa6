/*
 * Hands out backoff retry tokens per network identity and decides whether retry wakes, schedules
 * and failed starts proceed. Each next, reset or successful consumeIfCurrent bumps a shared
 * sequence, so only the newest token for the current network can be consumed, and only once. The
 * companion decisions are pure functions of their flags.
 */
package com.belvetec.ang.core

import com.belvetec.ang.AppConfig

class HandoverRetryPolicy<T : Any>(
    private val delaysMillis: List<Long> = AppConfig.AUTO_SELECTION_RECONNECT_DELAYS_MS
) {
    data class Token<T : Any>(
        val networkIdentity: T,
        val sequence: Long,
        val retryIndex: Int,
        val delayMillis: Long
    )

    init {
        /**
         * Delays must be non-empty, positive and non-decreasing: 1000, 2000, 2000 passes, 2000,
         * 1000 fails.
         */
        require(delaysMillis.isNotEmpty())
        require(delaysMillis.all { it > 0L })
        require(delaysMillis.zipWithNext().all { (current, next) -> next >= current })
    }

    private var networkIdentity: T? = null
    private var retryCount = 0
    private var sequence = 0L

    @Synchronized
    fun next(identity: T): Token<T> {
        // A new identity restarts backoff at the first delay.
        if (networkIdentity != identity) {
            networkIdentity = identity
            retryCount = 0
        }
        // With delays 1000, 2000, one identity gets 1000, then 2000, then 2000.
        val index = retryCount
        // Stops incrementing near Int.MAX_VALUE so the counter cannot overflow.
        if (retryCount < Int.MAX_VALUE - 1) retryCount++
        sequence++
        // Retries beyond the configured list keep using the last delay.
        return Token(
            networkIdentity = identity,
            sequence = sequence,
            retryIndex = index,
            delayMillis = delaysMillis[index.coerceAtMost(delaysMillis.lastIndex)]
        )
    }

    fun consumeIfCurrent(token: Token<T>, currentIdentity: T): Boolean = synchronized(this) {
        // Rejects tokens superseded by a later next, reset or consume, or issued for another
        // identity, or for a network that is no longer current.
        if (token.sequence != sequence || token.networkIdentity != networkIdentity) return false
        if (token.networkIdentity != currentIdentity) return false
        sequence++
        true
    }

    @Synchronized
    fun reset() {
        networkIdentity = null
        retryCount = 0
        // Invalidates every outstanding token.
        sequence++
    }

    enum class WakeDecision { START_RETRY, WAIT_FOR_NETWORK, STOP, IGNORE_STALE }

    enum class ScheduleDecision { SCHEDULED, WAIT_FOR_NETWORK, STOP, IGNORE_STALE }

    enum class FailedStartDecision {
        RESCHEDULE,
        WAIT_FOR_NETWORK,
        STOP,
        IGNORE_STALE
    }

    companion object {
        fun decideWake(
            exactRetry: Boolean,
            lifecycleCurrent: Boolean,
            monitorCurrent: Boolean,
            coreInstanceCurrent: Boolean,
            coreRunning: Boolean,
            reloadInProgress: Boolean,
            automaticSelection: Boolean,
            reconnectEnabled: Boolean,
            hasUsablePhysicalNetwork: Boolean
        ): WakeDecision = when {
            // A mismatched lifecycle, monitor or core instance, a stopped core or a running reload
            // marks the wake as outdated.
            !exactRetry ||
                !lifecycleCurrent ||
                !monitorCurrent ||
                !coreInstanceCurrent ||
                !coreRunning ||
                reloadInProgress -> WakeDecision.IGNORE_STALE
            // Manual selection ignores the wake; only disabled reconnect stops retrying.
            !automaticSelection -> WakeDecision.IGNORE_STALE
            !reconnectEnabled -> WakeDecision.STOP
            !hasUsablePhysicalNetwork -> WakeDecision.WAIT_FOR_NETWORK
            else -> WakeDecision.START_RETRY
        }

        fun decideSchedule(
            recoveryCurrent: Boolean,
            automaticSelection: Boolean,
            reconnectEnabled: Boolean,
            hasUsablePhysicalNetwork: Boolean
        ): ScheduleDecision = when {
            !recoveryCurrent || !automaticSelection -> ScheduleDecision.IGNORE_STALE
            !reconnectEnabled -> ScheduleDecision.STOP
            !hasUsablePhysicalNetwork -> ScheduleDecision.WAIT_FOR_NETWORK
            else -> ScheduleDecision.SCHEDULED
        }

        /**
         * START_RETRY becomes RESCHEDULE; the other outcomes keep their meaning.
         */
        fun afterFailedStart(wakeDecision: WakeDecision): FailedStartDecision = when (wakeDecision) {
            WakeDecision.START_RETRY -> FailedStartDecision.RESCHEDULE
            WakeDecision.WAIT_FOR_NETWORK -> FailedStartDecision.WAIT_FOR_NETWORK
            WakeDecision.STOP -> FailedStartDecision.STOP
            WakeDecision.IGNORE_STALE -> FailedStartDecision.IGNORE_STALE
        }
    }
}
