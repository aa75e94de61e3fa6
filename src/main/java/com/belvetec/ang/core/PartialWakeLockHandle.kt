/*
 * Abstracts a partial wake lock with timed acquire, release and held state.
 */
package com.belvetec.ang.core

interface PartialWakeLockHandle {
    fun acquire(timeoutMillis: Long)
    val isHeld: Boolean
    fun release()
}
