/*
 * Returns the tracked generation when the core stopped outside any reload or stop in the current
 * lifecycle, and null otherwise.
 */
package com.belvetec.ang.core

object CoreLivenessPolicy {
    fun unexpectedStoppedGeneration(
        coreIsRunning: Boolean,
        trackedCoreGeneration: Long?,
        reloadInProgress: Boolean,
        stopping: Boolean,
        lifecycleCurrent: Boolean,
    ): Long? = trackedCoreGeneration?.takeIf {
        !coreIsRunning && !reloadInProgress && !stopping && lifecycleCurrent
    }
}
