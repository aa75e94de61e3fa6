/*
 * Three display states for the VPN, each fixing two flags.
 */
package com.belvetec.ang.viewmodel

enum class VpnUiState(
    val isRunning: Boolean,
    val isVerifying: Boolean
) {
    OFF(
        isRunning = false,
        isVerifying = false
    ),
    /**
     * Verifying also counts as running, so isRunning alone cannot tell VERIFYING from ON.
     */
    VERIFYING(
        isRunning = true,
        isVerifying = true
    ),
    ON(
        isRunning = true,
        isVerifying = false
    )
}
