/*
 * Takes the first latency reading for one candidate, after a hedge delay when the policy gives
 * one. The cached preferred server reuses the pending cache-validation result. Any other server
 * opens a tracked session and measures up to the policy's attempt count. Failures other than
 * cancellation become -1, and the session is closed on both normal and cancelled exits. A positive
 * reading calls onFirstSuccess before the value is stored and onMeasured fires.
 */
package com.belvetec.ang.service

import com.belvetec.ang.dto.RealPingEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

private suspend fun CoroutineScope.openAndMeasureInitialSession(
    guid: String,
    preferredGuid: String?,
    service: RealPingWorkerService,
    cacheValidation: Deferred<RealPingEvent.Winner?>?,
    initialDeadline: ProbeDeadline,
    onFirstSuccess: (String, Long) -> Unit,
    results: ConcurrentHashMap<String, Long>,
    onMeasured: () -> Unit
) {
    var latency = -1L
    // Non-preferred candidates may start later to give the preferred one a head start.
    val hedgeDelayMillis = AutoSelectionFastPathPolicy.hedgeDelayFor(
        guid,
        preferredGuid,
        service.tuning.preferredCandidateHedgeDelayMillis
    )
    if (hedgeDelayMillis > 0L) {
        delay(hedgeDelayMillis)
    }
    var session: TunnelTransferProbe.Session? = null
    try {
        // The cached preferred server is already being validated; reuse that result.
        if (guid == preferredGuid && guid == service.preferredCache?.guid && cacheValidation != null) {
            // A null winner leaves the latency at -1.
            latency = cacheValidation.await()?.delayMillis ?: latency
        } else {
            session = service.openTrackedTransferSession(
                guid,
                initialDeadline.child(service.tuning.candidateTimeoutMillis)
            )
            val attempts = AutoSelectionFastPathPolicy.attemptsFor(
                guid,
                preferredGuid,
                service.tuning.initialLatencyAttempts,
                service.tuning.preferredCandidateAttempts
            )
            repeat(attempts) {
                // Later attempts are skipped once a reading is positive; with 3 attempts and a
                // first reading of 40, only one request is made.
                if (latency <= 0L) {
                    latency = session?.measureLatency(
                        "https://edge.latencylab.example/probe/204",
                        service.tuning.latencyTimeoutMillis
                    ) ?: -1L
                }
            }
        }
    } catch (error: CancellationException) {
        // The close below is not reached when cancellation is rethrown, so the session is closed
        // here.
        session?.let(service::closeTrackedTransferSession)
        throw error
    } catch (_: Throwable) {
        latency = -1L
    }
    session?.let(service::closeTrackedTransferSession)
    // Checked after closing, so a cancelled coroutine records nothing and skips both callbacks.
    ensureActive()
    if (latency > 0L) {
        onFirstSuccess(guid, latency)
    }
    // The value is stored even when it is -1, so every candidate gets an entry.
    results[guid] = latency
    onMeasured()
}
