package com.belvetec.ang.service

import com.belvetec.ang.AppConfig

/**
 * Hands out reconnect delays in order; once the last delay is reached it is repeated until
 * [reset] is called. The delays must be positive and non-decreasing.
 */
internal class AutoSelectionReconnectBackoff(
    private val delaysMillis: List<Long> = AppConfig.AUTO_SELECTION_RECONNECT_DELAYS_MS,
) {
    private var retryCount = 0

    init {
        require(delaysMillis.isNotEmpty())
        require(delaysMillis.all { it > 0L })
        require(delaysMillis.zipWithNext().all { (first, second) -> second >= first })
    }

    fun nextDelayMillis(): Long {
        // With delays [1000, 2000, 5000], calls return 1000, 2000, 5000, 5000, and so on until
        // reset.
        val delay = delaysMillis[retryCount.coerceAtMost(delaysMillis.lastIndex)]
        // The count stops at the last index, so it never grows past the list.
        if (retryCount < delaysMillis.lastIndex) {
            retryCount += 1
        }
        return delay
    }

    fun reset() {
        retryCount = 0
    }
}
