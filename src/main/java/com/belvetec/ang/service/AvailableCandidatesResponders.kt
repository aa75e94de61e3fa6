/*
 * Probes every candidate's availability and can announce a provisional winner while probing
 * continues. Each probe result goes to the picker through onResult. When earlyStart is set, an
 * async task waits on the picker, then emits that guid's latency through the event gate.
 * phaseFinished must follow probing so that waiting task can finish even with no responder, and
 * the task is awaited before returning.
 */
package com.belvetec.ang.service

import android.os.SystemClock
import com.belvetec.ang.dto.RealPingEvent
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Probes availability of [candidates]. When [earlyStart] is set, the first
 * responder is emitted as a `ProvisionalWinner` so the user can connect
 * before the remaining candidates have answered.
 */
internal suspend fun CoroutineScope.availableCandidatesResponders(
    earlyStart: Boolean,
    candidates: List<String>,
    picker: FirstResponderPicker,
    latencies: ConcurrentHashMap<String, Long>,
    service: RealPingWorkerService,
    early: Ref.ObjectRef<String?>,
    preferred: Set<String>,
    startedAt: Long,
    deadline: ProbeDeadline,
): List<String> {
    val gate = service.eventGate
    val earlyWinner = if (earlyStart) {
        async {
            val winner = picker.await() ?: return@async
            coroutineContext.ensureActive()
            // A missing or non-positive latency is reported as 1, so a recorded 0 becomes 1.
            val latency = latencies[winner]?.takeIf { it > 0 } ?: 1L
            // The early winner is recorded and benchmarked only if the gate accepts the event.
            if (gate.emit(RealPingEvent.ProvisionalWinner(winner, latency))) {
                early.element = winner
                AutoSelectionBenchmark.mark(
                    "early_start",
                    "guid=$winner latency_ms=$latency preferred=${winner in preferred} " +
                        "preferred_count=${preferred.size} elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
                )
            }
        }
    } else {
        null
    }
    val responders = AvailabilityPhase.responders(
        candidates = candidates,
        onResult = picker::onResult,
    ) { guid ->
        withContext(Dispatchers.IO) {
            // The shared latencies map passed here is the one the early task reads.
            service.probeAvailability(guid, deadline, latencies)
        }
    }
    // Wake the early-start coroutine in case no candidate responded.
    picker.phaseFinished()
    // Awaiting here means early is settled before callers read it.
    earlyWinner?.await()
    return responders
}
