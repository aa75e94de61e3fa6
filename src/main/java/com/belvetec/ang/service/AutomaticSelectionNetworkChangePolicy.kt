package com.belvetec.ang.service

/**
 * A network change is handed off to the VPN only when the core is active and the selector has
 * committed a server; in every other case the selection is restarted.
 */
internal object AutomaticSelectionNetworkChangePolicy {
    fun decide(
        coreLifecycleActive: Boolean,
        selectorCommittedVpn: Boolean = coreLifecycleActive,
    ): AutomaticSelectionNetworkChangeAction = if (
        coreLifecycleActive && selectorCommittedVpn
    ) {
        AutomaticSelectionNetworkChangeAction.HAND_OFF_TO_VPN
    } else {
        AutomaticSelectionNetworkChangeAction.RESTART_SELECTION
    }
}
