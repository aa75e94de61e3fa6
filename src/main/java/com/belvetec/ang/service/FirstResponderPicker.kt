package com.belvetec.ang.service

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Picks the first available responder, but waits up to the remaining window for a preferred
 * one when the first responder is not preferred.
 */
class FirstResponderPicker(
    preferred: Set<String>,
    private val windowMillis: Long,
    private val elapsedMillis: () -> Long
) {
    /**
     * Copies, so later changes to the caller's set do not affect the pick.
     */
    private val preferred = preferred.toSet()
    private val pendingPreferred = preferred.toHashSet()
    private val first = CompletableDeferred<String?>()
    private val firstPreferred = CompletableDeferred<String?>()

    /**
     * A deferred completes once, so the earliest result wins and later calls are no-ops.
     */
    @Synchronized
    fun onResult(guid: String, available: Boolean) {
        if (guid in preferred) {
            pendingPreferred.remove(guid)
            if (available) {
                firstPreferred.complete(guid)
            } else if (pendingPreferred.isEmpty()) {
                firstPreferred.complete(null)
            }
        }
        if (available) {
            first.complete(guid)
        }
    }

    @Synchronized
    fun phaseFinished() {
        firstPreferred.complete(null)
        // A pending await then returns null; results arriving later are ignored.
        first.completeExceptionally(NoResponder())
    }

    /** Null when nothing responded; otherwise a preferred responder if one came in time, else the first. */
    suspend fun await(): String? {
        val winner = try {
            first.await()
        } catch (_: NoResponder) {
            return null
        }
        if (preferred.isEmpty() || winner in preferred) return winner
        // The window counts from elapsedMillis, not from this call; with a window of 500 and 300
        // elapsed, the wait is at most 200.
        val remaining = windowMillis - elapsedMillis()
        val waited = when {
            // An already settled result is used even after the window has passed.
            firstPreferred.isCompleted -> firstPreferred.await()
            remaining > 0 -> withTimeoutOrNull(remaining) { firstPreferred.await() }
            else -> null
        }
        // A null here means timeout, all preferred unavailable or phase end, so the first
        // responder stands.
        return waited ?: winner
    }

    private class NoResponder : RuntimeException()
}
