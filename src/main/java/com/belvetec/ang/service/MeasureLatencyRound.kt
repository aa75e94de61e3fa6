/*
 * Measures latency for a batch of servers concurrently, one child coroutine per guid, and waits
 * for every job. The jobs share one concurrent map of results and report each reading through
 * onMeasured.
 */
package com.belvetec.ang.service

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.measureLatencyRound(
    batch: List<String>,
    service: RealPingWorkerService,
    skipTcpPrecheck: Boolean,
    testUrl: String,
    fallbackTestUrl: String?,
    onMeasured: (String, Long) -> Unit
): Map<String, Long> {
    val results = ConcurrentHashMap<String, Long>()
    val jobs = batch.map { guid ->
        launch {
            measureLatencyJob(
                service = service,
                guid = guid,
                skipTcpPrecheck = skipTcpPrecheck,
                testUrl = testUrl,
                fallbackTestUrl = fallbackTestUrl,
                results = results,
                onMeasured = onMeasured
            )
        }
    }
    joinAll(*jobs.toTypedArray())
    // Results keep the batch's order; a guid with no stored value maps to -1, and duplicate guids
    // collapse to one key.
    return batch.associateWith {
        results[it] ?: -1L
    }
}
