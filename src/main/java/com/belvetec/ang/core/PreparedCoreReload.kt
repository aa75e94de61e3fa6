/*
 * Runs prepare outside operationLock, then stops and starts the core under the lock; either gate
 * check returning false aborts with false.
 */
package com.belvetec.ang.core

internal inline fun <T> replaceCoreAfterPreparation(
    operationLock: Any,
    prepare: () -> T,
    canStop: () -> Boolean,
    stop: () -> Unit,
    canStart: () -> Boolean,
    start: (T) -> Unit
): Boolean {
    val prepared = prepare()
    synchronized(operationLock) {
        if (!canStop()) return false
        stop()
        // If this check fails after stop(), the old core is already stopped and the prepared value
        // is not started.
        if (!canStart()) return false
        start(prepared)
        return true
    }
}
