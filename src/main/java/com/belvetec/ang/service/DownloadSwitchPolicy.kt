/*
 * Compares whole-number speeds: a switch needs a different best proxy with a positive speed and a
 * gain that clears both thresholds.
 */
package com.belvetec.ang.service

/** Decides whether download auto-selection should switch from the current proxy to the best one. */
object DownloadSwitchPolicy {
    fun shouldSwitch(
        currentGuid: String?,
        currentBytesPerSecond: Long?,
        bestGuid: String,
        bestBytesPerSecond: Long,
        minimumImprovementPercent: Int,
        minimumImprovementBytesPerSecond: Long
    ): Boolean {
        if (currentGuid == null || currentGuid == bestGuid ||
            bestBytesPerSecond <= 0L
        ) {
            return false
        }
        // A missing or non-positive current speed means switching at once.
        val currentSpeed = currentBytesPerSecond?.takeIf { it > 0L }
            ?: return true
        val improvement = bestBytesPerSecond - currentSpeed
        // The percent check cross-multiplies to stay integral. For example, current 1000, best
        // 1300 and 25 percent give 30000 >= 25000.
        return improvement >= minimumImprovementBytesPerSecond &&
            improvement * 100L >= currentSpeed * minimumImprovementPercent
    }
}
