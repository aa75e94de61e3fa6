/*
 * Lists the two responses to a network change during automatic selection.
 */
package com.belvetec.ang.service

internal enum class AutomaticSelectionNetworkChangeAction {
    RESTART_SELECTION,
    HAND_OFF_TO_VPN,
}
