/*
 * Caps how many probe resources exist at once with a fair semaphore, and holds a permit from
 * before creation until disposal succeeds. open waits for a permit in short slices, runs the
 * factory on the startup executor, then polls the result until it arrives, the deadline passes or
 * cancellation is seen. A lease not handed to the caller is closed. Closing a lease runs dispose
 * on the cleanup executor.
 */
package com.belvetec.ang.service

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class BoundedProbeResources<T>(
    maximum: Int,
    private val dispose: (T) -> Boolean,
    private val startupExecutor: Executor = executor(maximum, "ProbeStart"),
    private val cleanupExecutor: Executor = executor(maximum, "ProbeStop"),
) {
    /**
     * Fair ordering makes waiting callers get permits in arrival order.
     */
    private val permits = Semaphore(maximum, true)

    fun open(
        deadline: ProbeDeadline,
        cancelled: () -> Boolean,
        create: () -> T?,
    ): Lease<T>? {
        while (true) {
            if (cancelled()) return null

            val remaining = deadline.remainingMillis()
            if (remaining == 0L) return null
            // Waiting at most 50 ms per try rechecks cancellation often; with 120 ms left, one try
            // waits 50 ms.
            if (permits.tryAcquire(minOf(remaining, 50L), TimeUnit.MILLISECONDS)) break
        }

        val completed = CompletableFuture<Lease<T>?>()
        try {
            startupExecutor.execute {
                val value =
                    try {
                        // Checked again because the task may start after the caller already gave
                        // up.
                        if (cancelled() || deadline.remainingMillis() == 0L) null else create()
                    } catch (error: Throwable) {
                        permits.release()
                        completed.completeExceptionally(error)
                        return@execute
                    }
                if (value == null) {
                    permits.release()
                    completed.complete(null)
                    return@execute
                }
                // The permit is only given back once the value has actually been disposed.
                val lease =
                    Lease<T>(value) {
                        cleanupExecutor.execute {
                            // When dispose returns false the permit is never released, so capacity
                            // shrinks by one.
                            if (dispose(value)) {
                                permits.release()
                            }
                        }
                    }
                // complete fails when the caller already cancelled the future, so the task closes
                // the lease itself to return the permit.
                if (!completed.complete(lease)) lease.close()
            }
        } catch (error: Throwable) {
            // If execute throws, for example on rejection, the task never runs, so the permit is
            // released here.
            permits.release()
            throw error
        }

        var handedOff = false
        return try {
            while (!cancelled()) {
                val remaining = deadline.remainingMillis()
                if (remaining == 0L) break
                try {
                    val lease = completed.get(minOf(remaining, 50L), TimeUnit.MILLISECONDS)
                    // A lease that arrives after cancellation or the deadline is not returned, and
                    // the finally block closes it.
                    if (!cancelled() && deadline.remainingMillis() != 0L) {
                        handedOff = true
                        return lease
                    }
                    break
                } catch (_: TimeoutException) {
                }
            }
            null
        } finally {
            // Closes the lease only if the future already completed normally and the lease was not
            // handed off. A successful cancel leaves closing to the task, and a failed creation
            // has already released its permit.
            if (!handedOff && !completed.cancel(false) && !completed.isCompletedExceptionally()) {
                completed.getNow(null)?.close()
            }
        }
    }

    class Lease<T>(
        val value: T,
        private val cleanup: () -> Unit,
    ) : Closeable {
        private val closed = AtomicBoolean(false)

        override fun close() {
            // compareAndSet makes cleanup run only once, even with repeated or concurrent close
            // calls.
            if (closed.compareAndSet(false, true)) cleanup()
        }
    }

    companion object {
        /**
         * Fixed at maximum threads with a queue of maximum, so it accepts at most twice maximum
         * tasks at once. Daemon threads do not keep the JVM alive.
         */
        private fun executor(
            maximum: Int,
            name: String,
        ): Executor =
            ThreadPoolExecutor(
                maximum,
                maximum,
                0L,
                TimeUnit.MILLISECONDS,
                ArrayBlockingQueue(maximum),
                ThreadFactory { Thread(it, name).apply { isDaemon = true } },
            )
    }
}
