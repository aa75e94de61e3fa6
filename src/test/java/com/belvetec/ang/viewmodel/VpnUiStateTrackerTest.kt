package com.belvetec.ang.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnUiStateTrackerTest {
    /** The state receiver is registered once, and unregistered only while registered. */
    @Test
    fun receiverIsRegisteredOnce() {
        val tracker = VpnUiStateTracker()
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
