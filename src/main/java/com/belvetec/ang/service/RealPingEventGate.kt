/*
 * Queues realtime-ping events under one lock and lets a single caller deliver them in order. A run
 * allows at most one provisional winner, one winner and one terminal Finish.
 */
package com.belvetec.ang.service

import com.belvetec.ang.dto.RealPingEvent
import java.util.ArrayDeque

/**
 * Serializes realtime-ping state and observer callbacks.
 *
 * Worker threads may enqueue events, but only one caller drains them at a time. Observer callbacks
 * therefore never execute concurrently or overtake each other.
 */
internal class RealPingEventGate(
    private val onEvent: (RealPingEvent) -> Unit,
) {
    private val lock = Any()
    private val pending = ArrayDeque<RealPingEvent>()
    private var started = false
    private var terminated = false
    private var draining = false
    private var provisionalWinnerPublished = false
    private var winnerPublished = false

    /**
     * A gate starts at most once and never after termination; emit and terminate do nothing until
     * it has started.
     */
    fun tryStart(): Boolean =
        synchronized(lock) {
            if (started || terminated) {
                false
            } else {
                started = true
                true
            }
        }

    /** Returns true only when the event was accepted for publication. */
    fun emit(event: RealPingEvent): Boolean {
        require(event !is RealPingEvent.Finish) { "Use finish() for terminal events" }
        val needsDrain = synchronized(lock) {
            if (!started || terminated) return false
            when (event) {
                is RealPingEvent.ProvisionalWinner -> {
                    // Duplicate winners are refused before queueing, so emit returns false and
                    // nothing is delivered for them.
                    if (provisionalWinnerPublished) return false
                    provisionalWinnerPublished = true
                }

                is RealPingEvent.Winner -> {
                    if (winnerPublished) return false
                    winnerPublished = true
                }

                else -> Unit
            }
            pending.addLast(event)
            claimDrainerLocked()
        }
        // Only the caller that claimed drainership delivers, outside the lock; other callers just
        // enqueue and return, and the active drainer delivers their event.
        if (needsDrain) drain()
        return true
    }

    fun finish(cancelled: Boolean) {
        terminate(cancelled, if (cancelled) "-1" else "0")
    }

    fun cancel() = terminate(cancelled = true, status = "-1")

    private fun terminate(cancelled: Boolean, status: String) {
        val needsDrain = synchronized(lock) {
            if (!started || terminated) return
            terminated = true
            // Cancellation discards undelivered events so Finish comes next, while a normal finish
            // lets queued events go out first.
            if (cancelled) pending.clear()
            pending.addLast(RealPingEvent.Finish(status))
            claimDrainerLocked()
        }
        if (needsDrain) drain()
    }

    /**
     * Must be called while holding lock; it returns true only for the caller that becomes the
     * drainer.
     */
    private fun claimDrainerLocked(): Boolean {
        if (draining) return false
        draining = true
        return true
    }

    private fun drain() {
        while (true) {
            val event = synchronized(lock) {
                if (pending.isEmpty()) {
                    // Clearing draining in the same locked section as the empty check means an
                    // event enqueued afterwards claims a new drainer instead of being stranded.
                    draining = false
                    return
                }
                pending.removeFirst()
            }
            try {
                onEvent(event)
            } catch (e: Throwable) {
                // Release drainership so a later emit or terminate can resume delivery.
                synchronized(lock) {
                    draining = false
                }
                throw e
            }
        }
    }
}
