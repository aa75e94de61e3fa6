package com.belvetec.ang.service

/**
 * These codes and "0" are the terminal statuses; any other completion status may be retried.
 */
internal const val AUTOMATIC_SELECTION_CANCELLED_STATUS = "-3"
internal const val AUTOMATIC_SELECTION_PERMISSION_STATUS = "-4"
internal const val AUTOMATIC_SELECTION_TRANSPORT_STATUS = "-5"

private val automaticSelectionTerminalStatuses = setOf(
    "0",
    AUTOMATIC_SELECTION_CANCELLED_STATUS,
    AUTOMATIC_SELECTION_PERMISSION_STATUS,
    AUTOMATIC_SELECTION_TRANSPORT_STATUS
)

/** A request is current only when it is non-blank and equals the desired request. */
internal fun automaticSelectionRequestIsCurrent(
    requestId: String,
    desiredRequestId: String?
): Boolean = requestId.isNotBlank() && requestId == desiredRequestId

/**
 * A rejected stop returns (false, true); an accepted one returns true plus the state chosen below.
 */
internal fun automaticSelectionCancelDecision(
    expectedRequestId: String,
    activeRequestId: String?,
    desiredRequestId: String?,
    hadLiveVpnAtRequest: Boolean?,
    coreLifecycleActive: Boolean,
    authoritative: Boolean = false
): AutomaticSelectionCancelDecision {
    // A blank id matches no request, so it never cancels anything.
    if (expectedRequestId.isBlank()) return AutomaticSelectionCancelDecision(false, true)
    // A different desired request is left in place.
    if (desiredRequestId != null && desiredRequestId != expectedRequestId) {
        return AutomaticSelectionCancelDecision(false, true)
    }
    // Without an authoritative stop, a different active request is left in place too.
    if (!authoritative && activeRequestId != null && activeRequestId != expectedRequestId) {
        return AutomaticSelectionCancelDecision(false, true)
    }
    // An authoritative stop still clears the desired state while another task is active,
    // but then follows the core lifecycle instead of the VPN state captured at request time.
    val publishedNewerTask =
        authoritative && activeRequestId != null && activeRequestId != expectedRequestId
    // When the VPN state at request time is unknown, the current core lifecycle decides instead.
    val foregroundExitFallback = hadLiveVpnAtRequest ?: coreLifecycleActive
    return AutomaticSelectionCancelDecision(
        true,
        if (publishedNewerTask) coreLifecycleActive else foregroundExitFallback
    )
}

/**
 * An active worker is replaced only for a current request; otherwise the callback is ignored.
 * Without an active worker a new one is started.
 */
internal fun automaticSelectionWorkerAdmission(
    workerActive: Boolean,
    requestedScopeCurrent: Boolean
): AutomaticSelectionWorkerAdmission = when {
    // A stale callback must not replace a worker started for the current request.
    workerActive && !requestedScopeCurrent -> AutomaticSelectionWorkerAdmission.IGNORE_OBSOLETE
    workerActive -> AutomaticSelectionWorkerAdmission.REPLACE
    else -> AutomaticSelectionWorkerAdmission.START
}

/** Retries unless the status is terminal, reconnect is disabled, or the connect failed fatally. */
internal fun shouldRetryAutomaticSelection(
    completionStatus: String,
    reconnectEnabled: Boolean,
    fatalConnectFailure: Boolean
): Boolean = completionStatus !in automaticSelectionTerminalStatuses &&
    reconnectEnabled &&
    !fatalConnectFailure

/**
 * Any one of the three marks work as pending; all absent means idle.
 */
internal fun automaticSelectionWorkPresent(
    activeRequestId: String?,
    autoConnectRunning: Boolean,
    desiredRequestId: String?
): Boolean = activeRequestId != null || autoConnectRunning || desiredRequestId != null
