/*
 * Stops the core through repeated attempts, checking before and after each one, and reports
 * whether it ended up stopped.
 */
package com.belvetec.ang.core

object CoreStopRetry {
    fun stop(
        maxAttempts: Int,
        isRunning: () -> Boolean,
        stopAttempt: () -> Unit,
        onAttemptFailure: (Int, Exception) -> Unit = { _, _ -> },
    ): Boolean {
        require(maxAttempts > 0) { "maxAttempts must be positive" }
        for (attempt in 0 until maxAttempts) {
            if (!isRunning()) return true
            try {
                stopAttempt()
            } catch (error: Exception) {
                // Failures are reported with a 1-based attempt number and do not end the loop.
                onAttemptFailure(attempt + 1, error)
            }
            if (!isRunning()) return true
        }
        return !isRunning()
    }
}
