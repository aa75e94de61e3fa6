package com.belvetec.ang.service

/** Action taken when the VPN is toggled. */
enum class VpnToggleAction {
    STOP_VPN,
    CANCEL_AUTOMATIC_SELECTION,
    START_VPN
}
