/*
 * Picks a preferred node, validates the cached choice concurrently, runs the fastest-node race and
 * hands the winner to the event gate.
 */
package com.belvetec.ang.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun RealPingWorkerService.startSelection(scope: CoroutineScope): Boolean? {
    // The cache is used only when enabled, not availability-only, and its guid is still a
    // candidate.
    val cacheCandidate = preferredCache?.takeIf {
        tuning.cacheEnabled && !it.availabilityOnly && it.guid in guids
    }
    val validationDeferred =
        cacheCandidate?.let { scope.async { validatePreferredCache() } }
    val preferredGuid = cacheCandidate?.guid
        ?: AutoSelectionFastPathPolicy.preferredGuid(guids, preferredCache, preferredHistoryGuid)
    // The elvis returns null from the whole function when the race yields no winner.
    val winner = runFastestSelection(
        preferredGuid = preferredGuid,
        cacheValidation = validationDeferred
    ) ?: return null
    return eventGate.emit(winner)
}
