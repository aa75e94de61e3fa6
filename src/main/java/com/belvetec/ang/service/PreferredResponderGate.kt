package com.belvetec.ang.service

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gives preferred nodes first access to probe capacity during an initial
 * observation window.
 *
 * Once any preferred node reports an available result, every waiter is
 * released. If every preferred node instead resolves by failure, waiters are
 * released when the last failure lands. The remaining observation window
 * bounds the wait when no result arrives.
 */
class PreferredResponderGate(
    preferred: Set<String>,
    private val windowMillis: Long,
    private val elapsedMillis: () -> Long,
) {
    private val preferred = preferred.toSet()
    private val pending = preferred.toHashSet()
    private val settled = CompletableDeferred<Unit>()

    init {
        // With no preferred nodes nothing could ever complete the gate, so non-preferred waiters
        // would sit out the whole window.
        if (this.preferred.isEmpty()) settled.complete(Unit)
    }

    fun isPreferred(guid: String): Boolean = guid in preferred

    /** Failures resolve their endpoint; a true outcome releases everyone. */
    fun onResult(guid: String, available: Boolean) {
        synchronized(this) {
            if (guid !in preferred) return
            pending -= guid
            // Completing twice is a no-op, and removing an absent guid changes nothing, so late or
            // repeated results are harmless.
            if (available || pending.isEmpty()) settled.complete(Unit)
        }
    }

    /**
     * Returns when [guid] may enter a test. Preferred endpoints pass
     * immediately; non-preferred endpoints wait until the gate settles or
     * the observation window ends.
     */
    suspend fun admit(guid: String) {
        if (guid in preferred) return
        if (settled.isCompleted) return
        // E.g. a 3000 ms window with 1200 ms elapsed waits at most 1800 ms. A timeout still
        // admits.
        val remaining = windowMillis - elapsedMillis()
        if (remaining <= 0L) return
        withTimeoutOrNull(remaining) { settled.await() }
    }
}
