package com.belvetec.ang.core

/**
 * Decides how a health callback is handled, based on whether the expected core is still running
 * and whether a runtime health endpoint is available.
 */
object RuntimeHealthEndpointPolicy {
    enum class Decision {
        /** A native runtime endpoint was verified and may be health-checked. */
        PROBE,

        /** The expected core is active without a native endpoint; do not claim verified health. */
        ACCEPT_RUNNING_CORE_WITHOUT_MONITOR,

        /** The callback belongs to a stopped or superseded core and must be ignored. */
        IGNORE_STALE_CORE
    }

    fun decide(
        expectedCoreIsRunning: Boolean,
        endpointAvailable: Boolean
    ): Decision = when {
        // Staleness is checked first, so a stale callback is ignored even when an endpoint is
        // available.
        !expectedCoreIsRunning -> Decision.IGNORE_STALE_CORE
        endpointAvailable -> Decision.PROBE
        else -> Decision.ACCEPT_RUNNING_CORE_WITHOUT_MONITOR
    }
}
