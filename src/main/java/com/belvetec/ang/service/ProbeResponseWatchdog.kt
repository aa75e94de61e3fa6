/*
 * Runs timeout callbacks on one shared daemon thread unless disarmed first; each Handle's atomic
 * state moves from armed to either disarmed or fired exactly once, so a callback and a successful
 * disarm never both happen.
 */
package com.belvetec.ang.service

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared timer that runs a timeout callback unless the returned handle is
 * disarmed first.
 */
internal object ProbeResponseWatchdog {
    class Handle internal constructor() {
        private val state = AtomicInteger(ARMED)

        @Volatile
        internal var future: ScheduledFuture<*>? = null

        fun disarm(): Boolean {
            if (state.compareAndSet(ARMED, DISARMED)) {
                // Cancels without interrupting; if the task has already started, fire's
                // compare-and-set fails and the callback is skipped.
                future?.cancel(false)
            }
            // Also true on a repeated disarm; false only when the timeout already fired.
            return state.get() == DISARMED
        }

        val fired: Boolean
            get() = state.get() == FIRED

        internal fun fire(onTimeout: () -> Unit) {
            if (state.compareAndSet(ARMED, FIRED)) onTimeout()
        }
    }

    // A single daemon thread serves every armed handle.
    private val scheduler = ScheduledThreadPoolExecutor(
        /* corePoolSize */ 1,
        /* threadFactory */ ThreadFactory { runnable ->
            Thread(runnable, "FluffyProbeResponseWatchdog").apply {
                isDaemon = true
            }
        }).apply {
        // Cancelled tasks leave the queue at once rather than waiting out their delay.
        removeOnCancelPolicy = true
    }

    fun arm(timeoutMillis: Long, onTimeout: () -> Unit): Handle {
        val handle = Handle()
        handle.future = scheduler.schedule(
            { handle.fire(onTimeout) },
            timeoutMillis.coerceAtLeast(1L),
            TimeUnit.MILLISECONDS
        )
        return handle
    }

    private const val ARMED = 0
    private const val DISARMED = 1
    private const val FIRED = 2
}
