/*
 * Wraps a wake lock handle in a single-use timed lease, with all state changes serialized on
 * stateLock. Acquire returns true at once while already acquired. Close releases at most once, and
 * only if the lease was acquired and the lock is still held. Handle errors are logged, not thrown.
 */
package com.belvetec.ang.core

import com.belvetec.ang.util.LogUtil

class BoundedWakeLockLease(
    private val handle: PartialWakeLockHandle,
    private val timeoutMillis: Long,
) : AutoCloseable {
    private val stateLock = Any()
    private var acquired = false
    private var closed = false

    fun acquire(): Boolean = synchronized(stateLock) {
        // Once closed, the lease cannot be acquired again, so calling close and then acquire
        // returns false.
        if (closed) return false
        if (acquired) return true
        runCatching { handle.acquire(timeoutMillis); acquired = true }
            .onFailure { LogUtil.w("com.fluffytunnel.android", "Background operation: wake lock acquire failed", it) }
            .isSuccess
    }

    override fun close() {
        synchronized(stateLock) {
            if (closed) return
            closed = true
            if (!acquired) return
            // The flag is cleared before release, so the lease still ends up closed and not
            // acquired if release throws.
            acquired = false
            runCatching { if (handle.isHeld) handle.release() }
                .onFailure { LogUtil.w("com.fluffytunnel.android", "Background operation: wake lock release failed", it) }
        }
    }
}
