/*
 * Turns a watch's current state into one of five decisions through a single prioritized check.
 */
package com.belvetec.ang.service

internal object RankWatchPolicy {
    internal enum class Decision { END_STALE, END_VERIFIED, WAIT, SWITCH, END_EXHAUSTED }

    fun decide(
        stale: Boolean,
        startedNodeVerified: Boolean,
        elapsedMillis: Long,
        timeoutMillis: Long,
        hasNext: Boolean,
    ): Decision = when {
        stale -> Decision.END_STALE
        startedNodeVerified -> Decision.END_VERIFIED
        // The timeout matters only when the watch is neither stale nor verified, and elapsed equal
        // to timeout already counts as expired.
        elapsedMillis < timeoutMillis -> Decision.WAIT
        hasNext -> Decision.SWITCH
        else -> Decision.END_EXHAUSTED
    }
}
