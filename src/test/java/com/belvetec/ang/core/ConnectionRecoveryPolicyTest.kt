/*
 * Exercises the recovery decision and the failover cooldown as pure logic with explicit clocks.
 * decide takes a state built by reset and the mark functions, plus three flags. The checks fix the
 * precedence: disabled reconnect stops, a missing physical network waits, automatic selection
 * fails over, and otherwise only a verified state reloads. RuntimeFailoverCooldown keeps per-node
 * failure times and the last switch time, and reset clears both.
 */
package com.belvetec.ang.core

import com.belvetec.ang.core.ConnectionRecoveryPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ConnectionRecoveryPolicyTest {
    /** A lost tunnel stops, waits for a network, fails over (automatic selection) or reloads once until verified, in that order. */
    @Test
    fun recoveryDecision() {
        val state = ConnectionRecoveryPolicy.markAutomaticReloadAttempted(ConnectionRecoveryPolicy.reset())
        // markVerified clears the reload-attempted flag, so a verified connection earns another
        // automatic reload.
        assertFalse(ConnectionRecoveryPolicy.markVerified(state).automaticReloadAttempted)
        assertEquals(Decision.STOP, ConnectionRecoveryPolicy.decide(state, reconnectEnabled = false, hasUsablePhysicalNetwork = false, automaticServerSelection = true))
        assertEquals(Decision.WAIT_FOR_NETWORK, ConnectionRecoveryPolicy.decide(state, true, hasUsablePhysicalNetwork = false, automaticServerSelection = true))
        assertEquals(Decision.FAILOVER, ConnectionRecoveryPolicy.decide(state, true, true, automaticServerSelection = true))
        // Without automatic selection, a state whose reload was already attempted stops instead of
        // reloading again.
        assertEquals(Decision.STOP, ConnectionRecoveryPolicy.decide(state, true, true))
        assertEquals(Decision.RELOAD, ConnectionRecoveryPolicy.decide(ConnectionRecoveryPolicy.markVerified(state), true, true))
    }

    /** A failed server sits out its cooldown, and a switch holds back the next health probe. */
    @Test
    fun failoverCooldown() {
        val cooldown = RuntimeFailoverCooldown(failedNodeCooldownMillis = 1_000, switchCooldownMillis = 5_000)
        cooldown.markFailed("a", nowMillis = 100)
        cooldown.markFailed(" ", nowMillis = 100)
        // Node "a" failed at 100 with a 1,000 ms cooldown, so it stays out until 1_100. The blank
        // id " " is not held out, and the input order is kept.
        assertEquals(listOf("b", " "), cooldown.eligible(listOf("a", "b", " "), nowMillis = 1_099))
        assertEquals(listOf("a", "b"), cooldown.eligible(listOf("a", "b"), nowMillis = 1_100))
        cooldown.markFailed("a", nowMillis = Long.MAX_VALUE - 10)
        // A failure close to Long.MAX_VALUE still keeps the node out; the cooldown end does not
        // wrap around past the limit.
        assertEquals(listOf("b"), cooldown.eligible(listOf("a", "b"), nowMillis = Long.MAX_VALUE - 1))

        cooldown.markSwitched(nowMillis = 0)
        // A switch at 0 with a 5,000 ms cooldown leaves 2,000 ms at time 3,000, which is longer
        // than the 1,000 ms base. At 4,500 only 500 ms remain, so the base delay applies.
        assertEquals(2_000L, cooldown.healthyProbeDelay(baseDelayMillis = 1_000, nowMillis = 3_000))
        assertEquals(1_000L, cooldown.healthyProbeDelay(baseDelayMillis = 1_000, nowMillis = 4_500))
        cooldown.reset()
        assertEquals(listOf("a"), cooldown.eligible(listOf("a"), nowMillis = 0))
        assertEquals(10L, cooldown.healthyProbeDelay(baseDelayMillis = 10, nowMillis = 0))
    }
}
