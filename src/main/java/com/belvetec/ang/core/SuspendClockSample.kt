package com.belvetec.ang.core

/**
 * Sampling from two clocks lets callers infer elapsed suspend time.
 */
data class SuspendClockSample(
    val elapsedRealtimeMillis: Long,
    val uptimeMillis: Long,
)
