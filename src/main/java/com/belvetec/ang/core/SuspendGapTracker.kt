/*
 * Keeps one clock-sample baseline per identity and, when the device turns interactive, reports how
 * much further the realtime clock moved than the uptime clock since that baseline. observe and
 * onSuspendStart set or refresh the baseline, and onInteractive reads it and then replaces it, so
 * each gap is reported at most once.
 */
package com.belvetec.ang.core

/**
 * Detects whole-device suspend between clock samples taken for the same identity.
 * A changed identity yields no suspend duration.
 */
class SuspendGapTracker<T>(private val minimumSuspendMillis: Long) {
    private var baseline: Baseline<T>? = null

    @Synchronized
    fun observe(sample: SuspendClockSample, identity: T?) {
        if (baseline?.identity != identity) {
            baseline = Baseline(sample, identity, screenOffSeenSinceInteractive = false)
        }
    }

    @Synchronized
    fun onSuspendStart(sample: SuspendClockSample, identity: T?) {
        val current = baseline
        // For the same identity, the first screen-off keeps the earlier sample and only sets the
        // flag. A second screen-off before the next interactive moves the baseline to the new
        // sample.
        baseline = if (current != null && current.identity == identity) {
            if (current.screenOffSeenSinceInteractive) {
                Baseline(sample, identity, screenOffSeenSinceInteractive = true)
            } else {
                current.copy(screenOffSeenSinceInteractive = true)
            }
        } else {
            Baseline(sample, identity, screenOffSeenSinceInteractive = true)
        }
    }

    @Synchronized
    fun onInteractive(sample: SuspendClockSample, currentIdentity: T?): Long? {
        val previous = baseline
        // The state is re-baselined before the checks, so a null identity clears it and every call
        // starts a fresh interval.
        baseline = currentIdentity?.let { Baseline(sample, it, screenOffSeenSinceInteractive = false) }

        if (currentIdentity == null || previous == null || previous.identity != currentIdentity) return null
        val suspendDuration = suspendDuration(previous.sample, sample) ?: return null
        return suspendDuration.takeIf { it >= minimumSuspendMillis }
    }

    /** Returns zero for negative malformed deltas and null when either source went backwards. */
    private fun suspendDuration(
        previous: SuspendClockSample,
        current: SuspendClockSample,
    ): Long? {
        val elapsedDelta = current.elapsedRealtimeMillis - previous.elapsedRealtimeMillis
        val uptimeDelta = current.uptimeMillis - previous.uptimeMillis
        if (elapsedDelta < 0 || uptimeDelta < 0) return null
        // Example: elapsed going from 1000 to 61000 and uptime from 800 to 1800 give 60000 - 1000
        // = 59000 ms.
        return (elapsedDelta - uptimeDelta).coerceAtLeast(0L)
    }

    @Synchronized
    fun reset() {
        baseline = null
    }

    private data class Baseline<T>(
        val sample: SuspendClockSample,
        val identity: T?,
        val screenOffSeenSinceInteractive: Boolean,
    )
}
