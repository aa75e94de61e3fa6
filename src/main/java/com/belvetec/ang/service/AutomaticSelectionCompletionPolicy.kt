package com.belvetec.ang.service

/**
 * Decides the terminal status reported by the automatic-selection worker and whether a VPN
 * prepared for the selection should be stopped again.
 */
internal object AutomaticSelectionCompletionPolicy {
    /**
     * Success needs both a connected selection and an active core lifecycle; anything else reports
     * "-2".
     */
    fun completionStatus(
        selectionConnected: Boolean,
        coreLifecycleActive: Boolean,
    ): String = if (selectionConnected && coreLifecycleActive) {
        "0"
    } else {
        "-2"
    }

    /**
     * Only a failed selection stops the VPN, and only when no VPN was live at the start and the
     * core lifecycle is inactive.
     */
    fun shouldStopPreparedVpn(
        completionStatus: String,
        hadLiveVpnAtStart: Boolean,
        coreLifecycleActive: Boolean,
    ): Boolean = completionStatus != "0"
        && !hadLiveVpnAtStart
        && !coreLifecycleActive
}
