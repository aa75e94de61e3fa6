/*
 * Picks backoff delays for restarting the tunnel worker and decides whether a failed startup may
 * be recovered.
 */
package com.belvetec.ang.service

class TunRestartPolicy(
    private val stabilityMillis: Long = 60_000L
) {
    private val delaysMillis = longArrayOf(
        5_000L,
        15_000L,
        30_000L,
        60_000L,
        180_000L
    )

    private var retryIndex = 0
    private var runningSinceMillis: Long? = null

    @Synchronized
    fun nextRetryDelayMillis(nowMillis: Long): Long {
        val runningSince = runningSinceMillis
        // With the default, a worker marked started at 0 that fails at 60000 or later resets the
        // backoff to 5 seconds; an earlier failure keeps stepping.
        if (runningSince != null && nowMillis - runningSince >= stabilityMillis) {
            retryIndex = 0
        }
        runningSinceMillis = null

        val delay = delaysMillis[retryIndex]
        // Delays run 5, 15, 30, 60, then 180 seconds, and stay at 180 seconds.
        retryIndex = (retryIndex + 1).coerceAtMost(delaysMillis.lastIndex)
        return delay
    }

    @Synchronized
    fun markWorkerStarted(nowMillis: Long) {
        runningSinceMillis = nowMillis
    }

    companion object {
        fun mayRecoverStartup(
            result: VpnStartupResult,
            tunEstablished: Boolean,
            connectionRequested: Boolean,
            explicitStopPending: Boolean,
            reconnectEnabled: Boolean
        ): Boolean {
            // Recovery requires a retryable failure with the tun up, a connection requested, no
            // explicit stop pending and reconnect on.
            return result == VpnStartupResult.RETRYABLE_FAILURE &&
                tunEstablished &&
                connectionRequested &&
                !explicitStopPending &&
                reconnectEnabled
        }
    }
}
