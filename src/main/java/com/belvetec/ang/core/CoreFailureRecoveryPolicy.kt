/*
 * Hands out retry tokens with growing delays for restarting the core after a failure, and decides
 * whether a restart should happen at all. next issues a token for an identity and resets the retry
 * index when the identity changes. consumeIfCurrent accepts only the latest token and advances the
 * retry count. Any later next, invalidatePending or reset call bumps the shared sequence, which
 * makes earlier tokens stale.
 */
package com.belvetec.ang.core

import com.belvetec.ang.AppConfig

internal class CoreFailureRecoveryPolicy(
    private val delaysMillis: List<Long> = AppConfig.AUTO_SELECTION_RECONNECT_DELAYS_MS,
) {
    init {
        require(delaysMillis.isNotEmpty())
        require(delaysMillis.all { delay -> delay > 0L })
        // Delays must be non-empty, positive and non-decreasing, because the last delay is reused
        // for every retry past the end of the list.
        require(delaysMillis.zipWithNext().all { (previous, next) -> next >= previous })
    }

    data class Token(
        val identity: CoreFailureRecoveryIdentity,
        val sequence: Long,
        val retryIndex: Int,
        val delayMillis: Long,
    )

    enum class Decision {
        SCHEDULE,
        WAIT_FOR_NETWORK,
        STOP,
        IGNORE_STALE,
    }

    private var identity: CoreFailureRecoveryIdentity? = null
    private var retryCount: Int = 0
    private var sequence = 0L

    @Synchronized
    fun next(newIdentity: CoreFailureRecoveryIdentity): Token {
        if (identity != newIdentity) {
            identity = newIdentity
            retryCount = 0
        }
        // With three delays, index 5 is coerced to 2, so it reuses the last delay.
        val index = retryCount
        sequence++
        return Token(
            identity = newIdentity,
            sequence = sequence,
            retryIndex = index,
            delayMillis = delaysMillis[index.coerceAtMost(delaysMillis.lastIndex)],
        )
    }

    /**
     * Consumes the token only if it is the latest one issued and its identity is still current;
     * on success the retry count advances and any other outstanding token becomes stale.
     */
    fun consumeIfCurrent(token: Token, currentIdentity: CoreFailureRecoveryIdentity?): Boolean = synchronized(this) {
        // The token is rejected if a newer one was issued, or if the identity changed here or in
        // the caller's current state.
        if (
            token.sequence != sequence ||
            token.identity != identity ||
            token.identity != currentIdentity
        ) {
            return false
        }
        // The count stops one short of Int.MAX_VALUE, so incrementing it cannot overflow.
        if (retryCount < Int.MAX_VALUE - 1) {
            retryCount++
        }
        sequence++
        true
    }

    @Synchronized
    fun invalidatePending() {
        sequence++
    }

    /**
     * Clears the tracked identity and the attempt budget, and invalidates any pending token.
     */
    @Synchronized
    fun reset() {
        identity = null
        retryCount = 0
        sequence++
    }

    companion object {
        fun decide(
            lifecycleCurrent: Boolean,
            explicitStopInProgress: Boolean,
            reconnectEnabled: Boolean,
            transportActive: Boolean,
            physicalNetworkReady: Boolean,
        ): Decision = when {
            // A stale lifecycle or an explicit stop outranks every other condition. Network
            // readiness is checked only after reconnect and transport pass.
            !lifecycleCurrent || explicitStopInProgress -> Decision.IGNORE_STALE
            !reconnectEnabled || !transportActive -> Decision.STOP
            !physicalNetworkReady -> Decision.WAIT_FOR_NETWORK
            else -> Decision.SCHEDULE
        }
    }
}
