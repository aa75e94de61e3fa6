/*
 * Produces doubling retry delays capped at a maximum. With the defaults, calls return 30 s, 60 s,
 * 120 s, 240 s, then 300 s on every later call.
 */
package com.belvetec.ang

internal class ColdSubscriptionRefreshRetryBackoff(
    private val initialDelayMillis: Long = 30_000L,
    private val maxDelayMillis: Long = 300_000L
) {
    private var nextDelayMillis = initialDelayMillis

    init {
        require(initialDelayMillis > 0L)
        require(maxDelayMillis >= initialDelayMillis)
    }

    fun nextDelayMillis(): Long =
        nextDelayMillis.also {
            nextDelayMillis = (it * 2L).coerceAtMost(maxDelayMillis)
        }
}
