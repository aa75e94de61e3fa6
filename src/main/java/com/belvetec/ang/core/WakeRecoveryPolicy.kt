/*
 * Issues at most one pending recovery token, either from a screen-off/screen-on pair at least the
 * minimum apart or from a long suspend report. Each new screen-off cycle and each reset advance
 * the generation and drop the pending token, so earlier tokens fail isCurrent. consumeIfCurrent
 * lets exactly one caller claim a token.
 */
package com.belvetec.ang.core

/**
 * Turns noisy full-wake signals into deduplicated recovery tokens.
 */
class WakeRecoveryPolicy<T : Any>(private val minimumSleepMillis: Long) {
    private data class ScreenOff<T : Any>(
        val atMillis: Long,
        val identity: T,
    )

    /**
     * Tokens compare by reference, so only the instance stored as pendingToken passes isCurrent.
     */
    class Token<T : Any> internal constructor(
        internal val generation: Long,
        val sleepDurationMillis: Long,
        val identity: T,
    )

    private var generation: Long = 0
    private var screenOff: ScreenOff<T>? = null
    private var pendingToken: Token<T>? = null

    @Synchronized
    fun onScreenOff(nowMillis: Long, identity: T, restartCycle: Boolean = false) {
        val current = screenOff
        // A repeated screen-off for the same identity keeps the original start time unless
        // restartCycle is set.
        if (!restartCycle && current?.identity == identity) return
        generation += 1
        screenOff = ScreenOff(nowMillis, identity)
        pendingToken = null
    }

    @Synchronized
    fun onScreenOn(nowMillis: Long, currentIdentity: T?): Token<T>? {
        val start = screenOff ?: return null
        screenOff = null
        val sleepDuration = nowMillis - start.atMillis
        if (sleepDuration < minimumSleepMillis || currentIdentity != start.identity) {
            pendingToken = null
            return null
        }
        val token = Token(generation, sleepDuration, start.identity)
        pendingToken = token
        return token
    }

    @Synchronized
    fun onLongSuspend(suspendDurationMillis: Long, currentIdentity: T?): Token<T>? {
        // No token is issued while one is pending, so a screen-on token and a suspend report for
        // the same wake yield a single token.
        if (suspendDurationMillis < minimumSleepMillis || currentIdentity == null || pendingToken != null) return null
        screenOff = null
        val token = Token(generation, suspendDurationMillis, currentIdentity)
        pendingToken = token
        return token
    }

    @Synchronized
    fun isCurrent(token: Token<T>): Boolean =
        pendingToken == token && token.generation == generation

    fun consumeIfCurrent(token: Token<T>): Boolean = synchronized(this) {
        if (!isCurrent(token)) return false
        pendingToken = null
        true
    }

    @Synchronized
    fun reset() {
        generation += 1
        screenOff = null
        pendingToken = null
    }
}
