/*
 * Holds one editable routing setup: the mode, the bypass source, and three package sets that all
 * persist across mode changes. copyMutable copies every set for independent editing.
 * activePackages picks the set the current mode uses, returning the state's own set rather than a
 * copy.
 */
package com.belvetec.ang.handler

data class PerAppRoutingState(
    var mode: PerAppRoutingMode,
    var bypassSource: PerAppBypassSource,
    val customBypassPackages: MutableSet<String>,
    val customVpnPackages: MutableSet<String>,
    val russiaPackages: MutableSet<String>
) {
    fun copyMutable(): PerAppRoutingState {
        return PerAppRoutingState(
            mode = mode,
            bypassSource = bypassSource,
            customBypassPackages = customBypassPackages.toMutableSet(),
            customVpnPackages = customVpnPackages.toMutableSet(),
            russiaPackages = russiaPackages.toMutableSet()
        )
    }

    fun activePackages(): MutableSet<String> {
        return when (mode) {
            // A new empty set on each call, so adding to it changes nothing in the state.
            PerAppRoutingMode.ALL_VPN -> mutableSetOf()
            PerAppRoutingMode.BYPASS_SELECTED -> when (bypassSource) {
                PerAppBypassSource.CUSTOM -> customBypassPackages
                PerAppBypassSource.RUSSIA_PRESET -> russiaPackages
            }
            PerAppRoutingMode.VPN_ONLY_SELECTED -> customVpnPackages
        }
    }
}
