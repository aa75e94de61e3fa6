package com.belvetec.ang.ui

enum class AutomaticSelectionUiPhase {
    // No automatic selection is running.
    IDLE,

    // Discovery is running.
    DISCOVERING,

    // The selection is being refined with the VPN.
    REFINING_WITH_VPN
}
