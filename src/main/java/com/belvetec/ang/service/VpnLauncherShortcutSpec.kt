package com.belvetec.ang.service

/** Describes the complete mutable launcher shortcut shown for one VPN state. */
data class VpnLauncherShortcutSpec(
    val id: String,
    val labelRes: Int,
    val iconRes: Int,
    val isActive: Boolean
)
