/*
 * Keeps the current VPN UI state, advancing it through VpnUiStateReducer per event, and runs
 * receiver register or unregister callbacks only when the tracked flag actually changes.
 */
package com.belvetec.ang.viewmodel

class VpnUiStateTracker(initialState: VpnUiState = VpnUiState.OFF) {
    var state: VpnUiState = initialState
        private set

    private var receiverRegistered = false

    fun dispatch(event: VpnUiStateEvent): VpnUiState {
        state = VpnUiStateReducer.reduce(current = state, event = event)
        return state
    }

    fun registerReceiverIfNeeded(register: () -> Unit): Boolean {
        if (receiverRegistered) return false
        // The flag is set only after register() returns, so if it throws, a later call retries.
        register()
        receiverRegistered = true
        return true
    }

    fun unregisterReceiverIfNeeded(unregister: () -> Unit): Boolean {
        if (!receiverRegistered) return false
        unregister()
        receiverRegistered = false
        return true
    }
}
