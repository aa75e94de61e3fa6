package com.belvetec.ang.service

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Measures the tunneled latency of every finalist in [batch] in parallel.
 * Missing sessions and failed measurements are recorded as -1.
 */
internal suspend fun CoroutineScope.measureFinalistLatencyRound(
    batch: List<String>,
    sessions: Map<String, TunnelTransferProbe.Session>,
    service: RealPingWorkerService,
    onMeasured: () -> Unit,
): Map<String, Long> {
    // Concurrent because the launched jobs may write from different threads.
    val measured = ConcurrentHashMap<String, Long>()
    batch.map { guid ->
        launch {
            val latency =
                try {
                    sessions[guid]?.measureLatency(
                        "https://latency.example/probe/204",
                        service.tuning.latencyTimeoutMillis,
                    ) ?: -1L
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so a stopped round is not recorded as a failed -1
                    // measurement.
                    throw ce
                } catch (_: Throwable) {
                    -1L
                }
            // Skip recording if the round was cancelled while measuring.
            coroutineContext.ensureActive()
            measured[guid] = latency
            onMeasured()
        }
    }.joinAll()
    // Keys follow batch order; a guid that never recorded a value, such as one whose job was
    // cancelled, maps to -1.
    return buildMap { batch.forEach { guid -> put(guid, measured[guid] ?: -1L) } }
}
