/*
 * Chooses a preferred candidate guid for automatic selection, gives that candidate its own attempt
 * count while the others wait a hedge delay, and decides whether a refined winner replaces a
 * provisional one.
 */
package com.belvetec.ang.service

internal object AutoSelectionFastPathPolicy {
    fun preferredGuid(
        candidates: List<String>,
        availabilityCache: AutoSelectionCacheEntry?,
        lastSuccessfulGuid: String?,
    ): String? {
        val candidateIds = candidates.filter { it.isNotBlank() }.toHashSet()
        // A cache entry counts only if it is availability-only and names a present candidate, and
        // it takes precedence over the last successful guid.
        val cachedGuid = availabilityCache
            ?.takeIf { it.availabilityOnly && it.guid in candidateIds }
            ?.guid
        if (cachedGuid != null) return cachedGuid
        return lastSuccessfulGuid?.takeIf { it in candidateIds }
    }

    fun attemptsFor(
        guid: String,
        preferredGuid: String?,
        regularAttempts: Int,
        preferredAttempts: Int,
    ): Int = if (guid == preferredGuid) {
        preferredAttempts
    } else {
        regularAttempts
    }

    fun hedgeDelayFor(
        guid: String,
        preferredGuid: String?,
        preferredHedgeDelayMillis: Long,
    ): Long = if (preferredGuid != null && guid != preferredGuid) {
        // Only the other candidates wait: with preferred "a" and a delay of 350, "b" waits 350 ms
        // and "a" waits 0, and with no preferred guid none wait.
        preferredHedgeDelayMillis
    } else {
        0L
    }

    fun shouldSwitchToRefinedWinner(
        tuning: AutoSelectionTuning,
        provisionalGuid: String?,
        refinedGuid: String,
        provisionalLatencyMillis: Long,
        refinedLatencyMillis: Long,
    ): Boolean = provisionalGuid != null
        && provisionalGuid != refinedGuid
        && tuning.shouldSwitchAfterRefine(provisionalLatencyMillis, refinedLatencyMillis)
}
