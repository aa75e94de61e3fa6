package com.belvetec.ang.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnUiStateTrackerTest {
    /** The power button state follows the service events, and the receiver is registered once. */
    @Test
    fun stateFollowsServiceEventsAndReceiverIsRegisteredOnce() {
        val tracker = VpnUiStateTracker()
        assertEquals(VpnUiState.VERIFYING, tracker.dispatch(VpnUiStateEvent.SERVICE_VERIFYING))
        assertTrue(tracker.state.isRunning && tracker.state.isVerifying)
        assertEquals(VpnUiState.ON, tracker.dispatch(VpnUiStateEvent.SERVICE_RUNNING))
        assertEquals(VpnUiState.OFF, tracker.dispatch(VpnUiStateEvent.REFRESH_REQUESTED))
        assertEquals(VpnUiState.ON, VpnUiStateTracker(VpnUiState.ON).state)
        assertEquals(VpnUiState.OFF, VpnUiStateTracker(VpnUiState.ON).dispatch(VpnUiStateEvent.SERVICE_NOT_RUNNING))

        var registrations = 0
        assertThrows(IllegalStateException::class.java) { tracker.registerReceiverIfNeeded { error("busy") } }
        assertFalse(tracker.unregisterReceiverIfNeeded { registrations-- })
        assertTrue(tracker.registerReceiverIfNeeded { registrations++ })
        assertFalse(tracker.registerReceiverIfNeeded { registrations++ })
        assertTrue(tracker.unregisterReceiverIfNeeded { registrations-- })
        assertFalse(tracker.unregisterReceiverIfNeeded { registrations-- })
        assertEquals(0, registrations)
    }
}
