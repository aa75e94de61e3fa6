/*
 * Maps each VPN event to a display state.
 */
package com.belvetec.ang.viewmodel

object VpnUiStateReducer {
    /**
     * current is never read, so the event alone decides: SERVICE_VERIFYING gives VERIFYING from
     * any state, even from ON.
     */
    fun reduce(current: VpnUiState, event: VpnUiStateEvent): VpnUiState {
        return when (event) {
            VpnUiStateEvent.REFRESH_REQUESTED,
            VpnUiStateEvent.SERVICE_NOT_RUNNING -> VpnUiState.OFF

            VpnUiStateEvent.SERVICE_VERIFYING -> VpnUiState.VERIFYING

            VpnUiStateEvent.SERVICE_RUNNING -> VpnUiState.ON
        }
    }
}
