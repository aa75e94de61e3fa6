/*
 * Probes every guid in a batch at once and reports whether any probe published a winner. Each
 * probe opens a tracked transfer session, measures latency, emits a Result event, lets the
 * responder gate admit a working non-preferred guid, then tries to emit a Winner event. The first
 * probe whose Winner emit returns true cancels every other probe in the batch.
 */
package com.belvetec.ang.service

import android.os.SystemClock

import com.belvetec.ang.dto.RealPingEvent

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

private suspend fun RealPingWorkerService.probeBatch(batch: List<String>): Boolean {
    // An empty batch returns false at once, because no probe can publish a winner.
    if (batch.isEmpty()) {
        return false
    }

    return coroutineScope {
        val winnerPublished = AtomicBoolean(false)
        val roundStartedAt = SystemClock.elapsedRealtime()
        // Only preferred guids that are also in this batch reach the responder gate.
        val preferredGuids = preferredFastGuids.filter { it in batch }.toSet()
        val responderGate = PreferredResponderGate(
            preferred = preferredGuids,
            windowMillis = tuning.earlyStartPreferredWindowMillis,
            elapsedMillis = { SystemClock.elapsedRealtime() - roundStartedAt }
        )
        val roundOrder = ProbeCandidateOrder.forRound(batch, roundSequence)
        // The list is lateinit because each probe's body reads the list it belongs to; lazy start
        // keeps any body from running before the assignment.
        lateinit var probes: List<Job>
        probes = roundOrder.map { guid ->
            launch(start = CoroutineStart.LAZY) {
                // The value -1 marks a failed probe, and only a latency above zero counts as
                // available.
                var latencyMillis = -1L
                var session: TunnelTransferProbe.Session? = null
                try {
                    try {
                        session = openTrackedTransferSession(guid)
                        latencyMillis = session?.measureLatency(
                            "https://responder.example/probe/204",
                            tuning.latencyTimeoutMillis
                        ) ?: -1L
                    } catch (error: CancellationException) {
                        throw error
                    } catch (ignored: Throwable) {
                        latencyMillis = -1L
                    }

                    // These checks stop a probe that was cancelled by the winner from emitting
                    // further events.
                    ensureActive()
                    eventGate.emit(RealPingEvent.Result(guid, latencyMillis))
                    ensureActive()
                    if (latencyMillis > 0L && !responderGate.isPreferred(guid)) {
                        responderGate.admit(guid)
                    }
                    ensureActive()
                    // The && skips the Winner emit for a failed probe, and a true return from emit
                    // marks this probe as the winner.
                    val winnerPublishedByThisProbe = latencyMillis > 0L &&
                        eventGate.emit(RealPingEvent.Winner(guid, latencyMillis))
                    responderGate.onResult(guid, available = latencyMillis > 0L)
                    if (winnerPublishedByThisProbe) {
                        AutoSelectionBenchmark.mark(
                            "first_working_winner",
                            "guid=$guid latency_ms=$latencyMillis preferred=${responderGate.isPreferred(guid)}"
                        )
                        winnerPublished.set(true)
                        // The first published winner stops every other probe in this batch.
                        val self = currentCoroutineContext()[Job]
                        val sessions = detachTransferSessions()
                        // The winner skips its own Job so it can finish; the detached sessions are
                        // closed only after the other probes are cancelled.
                        probes.forEach { probe ->
                            if (probe !== self) {
                                probe.cancel()
                            }
                        }
                        closeTransferSessions(sessions)
                    }
                } finally {
                    // On every path, including cancellation, each probe closes its own session
                    // here.
                    session?.let { closeTrackedTransferSession(it) }
                }
            }
        }
        // All probes start only after the list is assigned, and the result reflects any probe that
        // set winnerPublished.
        probes.forEach(Job::start)
        probes.joinAll()
        winnerPublished.get()
    }
}
