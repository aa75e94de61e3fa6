/*
 * Creates a non-reference-counted partial wake lock and wraps it in a timed lease. It returns null
 * when the power service is missing, the screen is not known to be off, or acquiring fails.
 */
package com.belvetec.ang.core

import android.content.Context
import android.os.PowerManager

/** Acquire a partial wake lock lease only while the device is non-interactive. */
fun acquireBoundedWakeLock(
    context: Context,
    tag: String,
    timeoutMillis: Long,
): BoundedWakeLockLease? {
    val powerManager = context.getSystemService(PowerManager::class.java) ?: return null
    if (!BoundedWakeLockPolicy.shouldAcquire(powerManager.isInteractive)) return null
    val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
    wakeLock.setReferenceCounted(false)
    val lease = BoundedWakeLockLease(AndroidPartialWakeLockHandle(wakeLock), timeoutMillis)
    return lease.takeIf { it.acquire() }
}
