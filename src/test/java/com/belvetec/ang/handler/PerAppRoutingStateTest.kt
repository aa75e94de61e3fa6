package com.belvetec.ang.handler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PerAppRoutingStateTest {
    /** Edits go to the set of the active mode and stay there; a mutable copy shares no set. */
    @Test
    fun activePackagesAreTheLiveSetOfTheMode() {
        val state = PerAppRoutingState(
            mode = PerAppRoutingMode.BYPASS_SELECTED,
            bypassSource = PerAppBypassSource.CUSTOM,
            customBypassPackages = mutableSetOf("bypass.app"),
            customVpnPackages = mutableSetOf("vpn.app"),
            russiaPackages = mutableSetOf("ru.app"),
        )
        assertSame(state.customBypassPackages, state.activePackages())
        state.bypassSource = PerAppBypassSource.RUSSIA_PRESET
        assertSame(state.russiaPackages, state.activePackages())
        state.mode = PerAppRoutingMode.VPN_ONLY_SELECTED
        assertSame(state.customVpnPackages, state.activePackages())

        val copy = state.copyMutable()
        assertEquals(state, copy)
        copy.activePackages().clear()
        copy.russiaPackages.clear()
        assertEquals(setOf("vpn.app"), state.activePackages())
        assertEquals(setOf("ru.app"), state.russiaPackages)
    }
}
