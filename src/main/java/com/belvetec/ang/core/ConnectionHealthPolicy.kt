/*
 * Counts consecutive probe failures and returns a decision after each result. The first success
 * returns VERIFIED, and later successes return HEALTHY. Once verified, the runtime failure limit
 * replaces the initial one.
 */
package com.belvetec.ang.core

class ConnectionHealthPolicy(
    private val initialFailureLimit: Int,
    private val runtimeFailureLimit: Int,
) {
    enum class Decision { RETRY, VERIFIED, HEALTHY, STOP }

    init {
        require(initialFailureLimit > 0)
        require(runtimeFailureLimit > 0)
    }

    var consecutiveFailures = 0
        private set
    var isVerified = false
        private set

    fun record(success: Boolean): Decision {
        if (success) {
            consecutiveFailures = 0
            if (!isVerified) {
                isVerified = true
                return Decision.VERIFIED
            }
            return Decision.HEALTHY
        }

        consecutiveFailures += 1
        // Example: with initialFailureLimit 3 and no success yet, three failures return RETRY,
        // RETRY, then STOP.
        val limit = if (isVerified) runtimeFailureLimit else initialFailureLimit
        return if (consecutiveFailures >= limit) Decision.STOP else Decision.RETRY
    }
}
