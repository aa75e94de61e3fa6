/*
 * Runs callbacks one at a time in submission order, on the thread that finds no drain running;
 * calls made during a drain, including from inside a callback, only enqueue. A callback's
 * exception goes to onFailure and the drain carries on.
 */
package com.belvetec.ang.service

import java.util.ArrayDeque

internal class SerializedCallbackDispatcher(
    private val onFailure: (Exception) -> Unit,
) {
    private val lock = Any()
    private val pending = ArrayDeque<() -> Unit>()
    private var draining = false

    fun dispatch(callback: () -> Unit) {
        val shouldDrain = synchronized(lock) {
            pending.addLast(callback)
            if (draining) {
                false
            } else {
                draining = true
                true
            }
        }
        if (!shouldDrain) return
        while (true) {
            val next = synchronized(lock) {
                if (pending.isEmpty()) {
                    // Clearing the flag under the same lock as the empty check means a concurrent
                    // dispatch either gets drained here or starts its own drain.
                    draining = false
                    null
                } else {
                    pending.removeFirst()
                }
            } ?: return
            try {
                next()
            } catch (error: Exception) {
                onFailure(error)
            }
        }
    }
}
