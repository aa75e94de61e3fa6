package com.belvetec.ang.core

/**
 * Wraps a partial wake lock; acquire takes a timeout in milliseconds.
 */
interface PartialWakeLockHandle {
    fun acquire(timeoutMillis: Long)
    fun isHeld(): Boolean
    fun release()
}
