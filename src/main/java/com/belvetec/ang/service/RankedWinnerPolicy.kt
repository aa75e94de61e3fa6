/*
 * Walks a speed ranking in order and picks the first result that needs no confirmation or passes
 * the suspend confirm call. It caps how many confirmations may run. It returns the winner together
 * with the later results usable as fallbacks and the guids rejected along the way.
 */
package com.belvetec.ang.service

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object RankedWinnerPolicy {
    const val MAX_CONFIRMATIONS = 4

    const val MAX_FALLBACKS = 3

    data class Choice(
        val winner: DownloadSpeedSelection.Result,
        val fallbackGuids: List<String>,
        val rejectedGuids: List<String>,
    )

    suspend fun choose(
        ranking: List<DownloadSpeedSelection.Result>,
        needsConfirmation: (String) -> Boolean,
        confirm: suspend (String) -> Boolean,
        maxConfirmations: Int = MAX_CONFIRMATIONS,
        maxFallbacks: Int = MAX_FALLBACKS,
    ): Choice? {
        val rejected = mutableListOf<String>()
        var confirmations = 0
        ranking.forEachIndexed { index, result ->
            coroutineContext.ensureActive()
            val guid = result.guid
            if (needsConfirmation(guid)) {
                // Once the cap is spent, later results needing confirmation are rejected without
                // calling confirm, but results needing none can still win.
                if (confirmations >= maxConfirmations) {
                    rejected += guid
                    return@forEachIndexed
                }
                confirmations++
                val confirmed = confirm(guid)
                // Cancellation is checked again after confirm, so a cancelled caller gets a
                // CancellationException rather than a Choice.
                coroutineContext.ensureActive()
                if (!confirmed) {
                    rejected += guid
                    return@forEachIndexed
                }
            }
            // Fallbacks come only from results after the winner that need no confirmation, e.g.
            // with maxFallbacks 3 and five such later guids, the first three in ranking order.
            return Choice(
                winner = result,
                fallbackGuids = ranking.asSequence()
                    .drop(index + 1)
                    .map { it.guid }
                    .filterNot(needsConfirmation)
                    .take(maxFallbacks)
                    .toList(),
                rejectedGuids = rejected,
            )
        }
        /**
         * Reached when the ranking is empty or every result was rejected.
         */
        return null
    }
}
