/*
 * Probes candidate configs concurrently, at most parallelism at a time, and returns those that
 * responded in first-appearance order.
 */
package com.belvetec.ang.service

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object AvailabilityPhase {

    const val PARALLELISM = 6

    suspend fun responders(
        candidates: List<String>,
        parallelism: Int = PARALLELISM,
        onResult: (String, Boolean) -> Unit = { _, _ -> },
        probe: suspend (String) -> Boolean,
    ): List<String> {
        require(parallelism > 0)
        // Duplicates are removed so each config is probed once, so [a, b, a] probes only a and b.
        val unique = candidates.distinct()
        if (unique.isEmpty()) return emptyList()
        val semaphore = Semaphore(parallelism)
        val responderSet = coroutineScope {
            unique.map { config ->
                async {
                    semaphore.withPermit {
                        val responded = probe(config)
                        onResult(config, responded)
                        config to responded
                    }
                }
            }.awaitAll()
        }.filter { (_, responded) -> responded }.map { (config, _) -> config }.toHashSet()
        // Filtering unique keeps input order, since probes finish in any order.
        return unique.filter(responderSet::contains)
    }
}
