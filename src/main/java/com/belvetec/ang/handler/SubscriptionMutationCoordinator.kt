/*
 * Serializes subscription mutations across the threads of this process and across the app's
 * processes. Each entry point takes the in-memory ReentrantLock first, then an exclusive FileLock
 * on a file in noBackupFilesDir. The block runs only while both locks are held, and both are
 * released in reverse order even when the block throws. withLock waits indefinitely. withLockUntil
 * polls both locks and returns null once the deadline passes or the caller's predicate turns
 * false.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object SubscriptionMutationCoordinator {
    private const val LOCK_FILE_NAME = "subscription_update.lock"
    /**
     * Needed alongside the file lock because the JVM holds file locks per process, so a FileLock
     * alone cannot keep out other threads of this process.
     */
    private val processLock = ReentrantLock()

    fun <T> withLock(block: () -> T): T {
        processLock.lock()
        try {
            val lockFile = File(
                /* parent = */ AngApplication.application.noBackupFilesDir,
                /* child = */ LOCK_FILE_NAME,
            )
            RandomAccessFile(lockFile, "rw").use { file ->
                file.channel.use { channel ->
                    channel.lock().use { return block() }
                }
            }
        } finally {
            processLock.unlock()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun <T> withLockUntil(
        deadlineNanos: Long,
        shouldContinue: () -> Boolean,
        block: () -> T,
    ): T? {
        fun canWait(shouldContinue: () -> Boolean, deadlineNanos: Long): Boolean =
            shouldContinue() && System.nanoTime() < deadlineNanos

        while (canWait(shouldContinue, deadlineNanos)) {
            // A failed 50 ms attempt goes back to recheck the deadline and the predicate before
            // trying again.
            if (!processLock.tryLock(50, TimeUnit.MILLISECONDS)) continue
            try {
                val lockFile = File(
                    /* parent = */ AngApplication.application.noBackupFilesDir,
                    /* child = */ LOCK_FILE_NAME,
                )
                RandomAccessFile(lockFile, "rw").use { file ->
                    file.channel.use { channel ->
                        // Poll for the cross-process file lock until the deadline passes or the caller gives up
                        var fileLock: FileLock? = null
                        while (canWait(shouldContinue, deadlineNanos)) {
                            fileLock = channel.tryLock()
                            if (fileLock != null) break
                            Thread.sleep(50)
                        }
                        return fileLock?.use {
                            // The conditions are rechecked after the file lock is acquired, so a
                            // lock obtained just as the deadline passes returns null without
                            // running the block.
                            if (!canWait(shouldContinue, deadlineNanos)) return null
                            block()
                        }
                    }
                }
            } finally {
                processLock.unlock()
            }
        }
        return null
    }
}
