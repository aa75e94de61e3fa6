/*
 * Adapts an Android PowerManager wake lock to PartialWakeLockHandle by forwarding its held state,
 * timed acquire and release directly to it.
 */
package com.belvetec.ang.core

import android.os.PowerManager

internal class AndroidPartialWakeLockHandle(
    private val wakeLock: PowerManager.WakeLock,
) : PartialWakeLockHandle {
    override val isHeld: Boolean
        get() = wakeLock.isHeld

    override fun acquire(timeoutMillis: Long) {
        wakeLock.acquire(timeoutMillis)
    }

    override fun release() {
        wakeLock.release()
    }
}
