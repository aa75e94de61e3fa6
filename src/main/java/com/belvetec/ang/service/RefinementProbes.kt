/*
 * Opens transfer sessions for all finalists at once under one shared deadline and stores each
 * opened session by guid in the caller's map. When an open returns null, that guid gets no entry.
 */
package com.belvetec.ang.service

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

private suspend fun RealPingWorkerService.probeFinalists(
    finalists: List<String>,
    refinementDeadline: ProbeDeadline,
    sessions: ConcurrentHashMap<String, TunnelTransferProbe.Session>
) {
    coroutineScope {
        finalists
            .map { guid ->
                launch {
                    openTrackedTransferSession(guid, refinementDeadline)?.let { session ->
                        sessions[guid] = session
                    }
                }
            }
            .joinAll()
    }
}
