/*
 * Runs one download-speed probe against a candidate, picking the primary or fallback probe URL and
 * a deadline that depends on how many probes have already succeeded. The session is opened under a
 * child of that deadline and is closed whether the measurement returns or throws. After that, the
 * shared attempt and success counters and the reliability snapshot are updated, the speed history
 * is updated only for primary probes, and a progress event is emitted. It returns bytes per
 * second, or null when no session was opened.
 */
package com.belvetec.ang.service

import com.belvetec.ang.dto.RealPingEvent
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

private suspend fun RealPingWorkerService.compareTier(
    guid: String,
    fallback: Boolean,
    attemptCount: Ref.IntRef,
    successCount: Ref.IntRef,
    reliabilitySnapshot: TransportReliabilityHistory,
    probeDeadline: ProbeDeadline,
    primaryCheckerDeadline: ProbeDeadline?
): Long? {
    val comparisonDeadline = compareTierBudget(
        successCount,
        this,
        probeDeadline,
        primaryCheckerDeadline,
        fallback
    )
    val downloadUrl = if (fallback) {
        "https://latencylab.example/probe/256k.bin"
    } else {
        "https://edge.latencylab.example/probe/256k.bin"
    }
    val session = openTrackedTransferSession(
        guid,
        comparisonDeadline.child(tuning.candidateTimeoutMillis)
    )
    AutoSelectionBenchmark.mark(
        "download_probe_start",
        "guid=$guid fallback=$fallback session=${session != null}"
    )
    val result = try {
        session?.measureDownloadSpeed(
            downloadUrl,
            tuning.transferTimeoutMillis,
            tuning.downloadResponseTimeoutMillis
        )
    } catch (throwable: Throwable) {
        // The session is closed before rethrowing, because the close below is skipped when an
        // exception escapes.
        session?.let(::closeTrackedTransferSession)
        throw throwable
    }
    session?.let(::closeTrackedTransferSession)
    // Checked after closing, so a cancelled probe still releases its session but changes no
    // counters or history.
    coroutineContext.ensureActive()
    attemptCount.element += 1
    // A null result and a zero speed both count as failures.
    val success = (result?.bytesPerSecond ?: 0L) > 0L
    if (success) {
        successCount.element += 1
    }
    reliabilitySnapshot.record(reliabilityScope, guid, success)
    // Only primary-endpoint speeds are kept in the speed history.
    if (!fallback) {
        SpeedHistoryStore.record(
            reliabilityScope,
            guid,
            result?.bytesPerSecond ?: 0L
        )
    }
    eventGate.emit(RealPingEvent.Progress(attemptCount.element.toString()))
    AutoSelectionBenchmark.mark(
        "download_probe",
        "guid=$guid fallback=$fallback bytes_per_sec=${result?.bytesPerSecond ?: 0L} " +
            "bytes=${result?.bytes ?: 0L} measured_bytes=${result?.measuredBytes ?: 0L}"
    )
    return result?.bytesPerSecond
}

/**
 * Once a probe has succeeded the whole round is open; before that a fallback host has the tier's
 * deadline and the primary host its checker's, when there is one.
 */
private fun compareTierBudget(
    successCount: Ref.IntRef,
    service: RealPingWorkerService,
    probeDeadline: ProbeDeadline,
    primaryCheckerDeadline: ProbeDeadline?,
    fallback: Boolean
): ProbeDeadline = when {
    // For example, with successCount at 1 even a fallback probe gets the round deadline.
    successCount.element > 0 -> service.roundDeadline
    fallback -> probeDeadline
    else -> primaryCheckerDeadline ?: probeDeadline
}
