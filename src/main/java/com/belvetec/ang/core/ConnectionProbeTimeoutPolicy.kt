/*
 * Chooses a timeout for each connection probe. Reusing verification gives 1500 ms. A verified
 * connection, or one without adaptive verification, gives 4000 ms. Otherwise the timeout comes
 * from AppConfig.CONNECTION_VERIFY_PROBE_TIMEOUTS_MS, stepped by failure count.
 * roundTimeoutsMillis lists one timeout per potential probe, with at least one entry.
 */
package com.belvetec.ang.core

import com.belvetec.ang.AppConfig

object ConnectionProbeTimeoutPolicy {
    fun timeoutMillis(
        isVerified: Boolean,
        adaptiveInitialVerification: Boolean,
        reuseVerification: Boolean,
        consecutiveFailures: Int,
    ): Long {
        if (reuseVerification) return 1500L
        if (isVerified || !adaptiveInitialVerification) return 4000L

        // Negative counts use the first entry, and counts past the end reuse the last entry. For
        // example, with three entries a failure count of 7 reads index 2.
        val index = consecutiveFailures
            .coerceAtLeast(0)
            .coerceAtMost(AppConfig.CONNECTION_VERIFY_PROBE_TIMEOUTS_MS.lastIndex)
        return AppConfig.CONNECTION_VERIFY_PROBE_TIMEOUTS_MS[index]
    }

    /** Materialize the timeout for every potential probe in one monitor round. */
    fun roundTimeoutsMillis(
        isVerified: Boolean,
        adaptiveInitialVerification: Boolean,
        reuseVerification: Boolean,
        failureLimit: Int,
    ): List<Long> =
        List(failureLimit.coerceAtLeast(1)) { consecutiveFailures ->
            timeoutMillis(
                isVerified = isVerified,
                adaptiveInitialVerification = adaptiveInitialVerification,
                reuseVerification = reuseVerification,
                consecutiveFailures = consecutiveFailures,
            )
        }
}
