/*
 * Writes recovery journal entries on one background thread without blocking callers. record queues
 * each entry; if the queue is full or a write throws, the loss is added to a shared drop counter.
 * The next append receives that count. flush waits for earlier work by queuing a marker behind it.
 */
package com.belvetec.ang.util

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class AsyncRecoveryJournal(
    queueCapacity: Int = 128,
    private val storageFactory: () -> RecoveryJournalFiles,
) {
    private val dropped = AtomicLong()
    /**
     * Created on the worker thread by the first write and then reused, so only that thread touches
     * it.
     */
    private var storage: RecoveryJournalFiles? = null

    /** Single daemon worker with a bounded queue; overflowing entries are counted as dropped. */
    private val executor =
        ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(queueCapacity),
            { runnable -> Thread(runnable, "recovery-journal").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )

    fun record(entry: RecoveryJournalEntry) {
        try {
            executor.execute {
                val pending = dropped.getAndSet(0)
                try {
                    (storage ?: storageFactory().also { storage = it }).append(entry, pending)
                } catch (_: Exception) {
                    // Restores the count taken above plus this entry, so a failed write loses no
                    // drop tally.
                    dropped.addAndGet(pending + 1)
                }
            }
        } catch (_: RejectedExecutionException) {
            dropped.incrementAndGet()
        }
    }

    /** Waits for queued recovery work to finish. */
    fun flush(timeoutMillis: Long): Boolean {
        val latch = CountDownLatch(1)
        return try {
            // With one worker, the marker runs only after every entry queued before it. The result
            // is false on timeout or a full queue.
            executor.execute { latch.countDown() }
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            false
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    @VisibleForTesting
    internal fun closeAndAwait(timeoutMillis: Long): Boolean {
        executor.shutdown()
        return executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
    }
}
