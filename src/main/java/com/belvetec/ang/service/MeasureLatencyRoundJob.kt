/*
 * Measures one server's latency through startRealPing, with every failure except cancellation
 * recorded as -1. It then stores the value in the shared map and reports it through the callback.
 */
package com.belvetec.ang.service

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.measureLatencyJob(
    service: RealPingWorkerService,
    guid: String,
    skipTcpPrecheck: Boolean,
    testUrl: String,
    fallbackTestUrl: String?,
    results: ConcurrentHashMap<String, Long>,
    onMeasured: (String, Long) -> Unit
) {
    // Any failure other than cancellation counts as an unreachable server.
    val latencyMillis = try {
        service.startRealPing(
            guid,
            skipTcpPrecheck,
            testUrl,
            fallbackTestUrl
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the round can stop instead of recording -1.
        throw error
    } catch (_: Throwable) {
        -1L
    }
    // A cancelled job stores nothing and skips the callback.
    ensureActive()
    results[guid] = latencyMillis
    onMeasured(guid, latencyMillis)
}
