package com.belvetec.ang.core

object ConnectionRecoveryPolicy {

    enum class Decision {
        STOP,
        WAIT_FOR_NETWORK,
        FAILOVER,
        RELOAD,
    }

    data class State(
        val connectionVerifiedInLifecycle: Boolean = false,
        val automaticReloadAttempted: Boolean = false,
    )

    fun reset(): State = State()

    /**
     * Verifying clears the reload flag, so a later failure may trigger another automatic reload.
     */
    fun markVerified(state: State): State =
        state.copy(
            connectionVerifiedInLifecycle = true,
            automaticReloadAttempted = false,
        )

    fun markAutomaticReloadAttempted(state: State): State =
        state.copy(automaticReloadAttempted = true)

    /**
     * Checks run in order. Disabled reconnect beats a missing network, and a missing network beats
     * automatic selection. Without automatic selection a connection reloads once, then stops until
     * it is verified again.
     */
    fun decide(
        state: State,
        reconnectEnabled: Boolean,
        hasUsablePhysicalNetwork: Boolean,
        automaticServerSelection: Boolean = false,
    ): Decision = when {
        !reconnectEnabled -> Decision.STOP
        !hasUsablePhysicalNetwork -> Decision.WAIT_FOR_NETWORK
        automaticServerSelection -> Decision.FAILOVER
        state.automaticReloadAttempted -> Decision.STOP
        else -> Decision.RELOAD
    }
}
