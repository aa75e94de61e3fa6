/*
 * Picks the toggle action from runtime state; an in-progress automatic selection outranks a
 * running core, so a tap cancels it first.
 */
package com.belvetec.ang.service

internal fun resolveVpnToggleAction(
    coreRunning: Boolean,
    automaticSelectionInProgress: Boolean,
): VpnToggleAction {
    return when {
        automaticSelectionInProgress -> VpnToggleAction.CANCEL_AUTOMATIC_SELECTION
        coreRunning -> VpnToggleAction.STOP_VPN
        else -> VpnToggleAction.START_VPN
    }
}
