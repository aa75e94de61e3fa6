package com.belvetec.ang.service

/** How a VPN start was requested. */
enum class VpnStartCommand {
    STICKY,
    DIRECT,
    DEFERRED,
    PROMOTION,
    BOOT,
    SYSTEM
}
