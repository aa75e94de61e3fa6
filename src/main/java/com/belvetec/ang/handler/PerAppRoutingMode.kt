/*
 * Lists the three routing modes, stored by name; fromStored maps a missing or unknown name to
 * ALL_VPN.
 */
package com.belvetec.ang.handler

enum class PerAppRoutingMode {
    ALL_VPN,
    BYPASS_SELECTED,
    VPN_ONLY_SELECTED;

    companion object {
        fun fromStored(value: String?): PerAppRoutingMode {
            return entries.firstOrNull { it.name == value } ?: ALL_VPN
        }
    }
}
