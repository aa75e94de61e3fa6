/*
 * Inputs that VpnUiStateReducer maps to a VpnUiState.
 */
package com.belvetec.ang.viewmodel

enum class VpnUiStateEvent {
    /**
     * Gives the same OFF result as SERVICE_NOT_RUNNING.
     */
    REFRESH_REQUESTED,
    SERVICE_NOT_RUNNING,
    SERVICE_VERIFYING,
    SERVICE_RUNNING
}
