/*
 * Unit checks of the pure rules behind a VPN start and stop, with no Android runtime: how a start
 * command is classified and admitted, whether connect on boot claims a start, how tun worker
 * restarts back off and when startup may recover, how startup failures are classed, how one tun
 * recovery attempt is tracked, and in what order shutdown stops its parts. Each rule is a function
 * of plain values or a small object, so every branch is set directly and checked on its own.
 */
package com.belvetec.ang.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnStartPoliciesTest {
    /** A start is classified by priority, and only a quiet service with no stop request may connect. */
    @Test
    fun backgroundStartCommandAndAdmission() {
        // All flags default to false except hasIntent, so each call below sets only what it tests.
        fun command(hasIntent: Boolean = true, boot: Boolean = false, admitted: Boolean = false, deferred: Boolean = false, promotion: Boolean = false) =
            BackgroundVpnStartPolicy.command(hasIntent, boot, admitted, deferred, promotion)
        // Priority as shown by these checks: a missing intent gives STICKY, then admitted gives
        // DIRECT, then deferred, promotion and boot in that order, and an intent with no flag
        // gives SYSTEM.
        assertEquals(VpnStartCommand.STICKY, command(hasIntent = false, admitted = true))
        assertEquals(VpnStartCommand.DIRECT, command(admitted = true, deferred = true, boot = true))
        assertEquals(VpnStartCommand.DEFERRED, command(deferred = true, promotion = true))
        assertEquals(VpnStartCommand.PROMOTION, command(promotion = true, boot = true))
        assertEquals(VpnStartCommand.BOOT, command(boot = true))
        assertEquals(VpnStartCommand.SYSTEM, command())

        // Any one of the four flags set to true refuses the connect.
        assertTrue(BackgroundVpnStartPolicy.mayConnect(false, false, false, false))
        assertFalse(BackgroundVpnStartPolicy.mayConnect(true, false, false, false))
        assertFalse(BackgroundVpnStartPolicy.mayConnect(false, true, false, false))
        assertFalse(BackgroundVpnStartPolicy.mayConnect(false, false, true, false))
        assertFalse(BackgroundVpnStartPolicy.mayConnect(false, false, false, true))
        // The second flag alone blocks starting from an already attached service.
        assertTrue(BackgroundVpnStartPolicy.mayBootstrapFromAttachedService(false, false))
        assertFalse(BackgroundVpnStartPolicy.mayBootstrapFromAttachedService(false, true))

        // With no start time the wait never expires. From 1,000, it is still running at 35,999 and
        // expired at 36,000, after 35,000 have passed.
        assertFalse(BackgroundVpnStartPolicy.busyWaitExpired(null, 1_000_000))
        assertFalse(BackgroundVpnStartPolicy.busyWaitExpired(1_000, 35_999))
        assertTrue(BackgroundVpnStartPolicy.busyWaitExpired(1_000, 36_000))
    }

    /** Connect on boot claims one start per boot and none after the user stopped the VPN in that boot. */
    @Test
    fun bootConnection() {
        // Boot 4 is newer than both the attempted boot and the stopped boot, so the start is
        // claimed. Each following check changes one input and is refused.
        assertTrue(BootConnectionPolicy.shouldClaimStart(enabled = true, currentBoot = 4, attemptedBoot = 3, explicitlyStoppedBoot = 3))
        assertFalse(BootConnectionPolicy.shouldClaimStart(enabled = false, currentBoot = 4, attemptedBoot = 3, explicitlyStoppedBoot = 3))
        assertFalse(BootConnectionPolicy.shouldClaimStart(enabled = true, currentBoot = 4, attemptedBoot = 4, explicitlyStoppedBoot = 3))
        assertFalse(BootConnectionPolicy.shouldClaimStart(enabled = true, currentBoot = 4, attemptedBoot = 3, explicitlyStoppedBoot = 4))
        // A boot count of -1 never claims a start, even with the other inputs valid.
        assertFalse(BootConnectionPolicy.shouldClaimStart(enabled = true, currentBoot = -1, attemptedBoot = 3, explicitlyStoppedBoot = 3))
        // Transient state resets only when a known earlier boot differs from the current one; a
        // previous boot of -1 or the same boot leaves it alone.
        assertTrue(BootConnectionPolicy.shouldResetTransientState(previousBoot = 3, currentBoot = 4))
        assertFalse(BootConnectionPolicy.shouldResetTransientState(previousBoot = -1, currentBoot = 4))
        assertFalse(BootConnectionPolicy.shouldResetTransientState(previousBoot = 4, currentBoot = 4))
        assertTrue(BootConnectionPolicy.wasExplicitlyStopped(currentBoot = 4, explicitlyStoppedBoot = 4))
        // Two unknown boots of -1 do not count as the same boot.
        assertFalse(BootConnectionPolicy.wasExplicitlyStopped(currentBoot = -1, explicitlyStoppedBoot = -1))
    }

    /** Tun worker restarts back off 5 s to 180 s, and a run of a minute resets the ladder once. */
    @Test
    fun tunRestartBackoffAndStartupRecovery() {
        val policy = TunRestartPolicy()
        // Six failures with no worker start climb 5, 15, 30 and 60 s and stay at 180 s.
        assertEquals(listOf(5_000L, 15_000L, 30_000L, 60_000L, 180_000L, 180_000L), (1..6).map { policy.nextRetryDelayMillis(0) })
        policy.markWorkerStarted(nowMillis = 1_000)
        // Started at 1,000 and failed at 60,999, the run lasted 59,999 ms, under a minute, so the
        // delay stays at the cap.
        assertEquals(180_000L, policy.nextRetryDelayMillis(nowMillis = 60_999))
        policy.markWorkerStarted(nowMillis = 100_000)
        // A run from 100,000 to 160,000 lasted a full minute and restarts the ladder at 5 s.
        assertEquals(5_000L, policy.nextRetryDelayMillis(nowMillis = 160_000))
        // The reset does not carry over: without a new start, the next failure moves on to 15 s.
        assertEquals(15_000L, policy.nextRetryDelayMillis(nowMillis = 500_000))

        // Only a retryable failure with exactly this set of four flags may recover; each check
        // below changes one input and is refused.
        assertTrue(TunRestartPolicy.mayRecoverStartup(VpnStartupResult.RETRYABLE_FAILURE, true, true, false, true))
        assertFalse(TunRestartPolicy.mayRecoverStartup(VpnStartupResult.PERMISSION_REQUIRED, true, true, false, true))
        assertFalse(TunRestartPolicy.mayRecoverStartup(VpnStartupResult.RETRYABLE_FAILURE, false, true, false, true))
        assertFalse(TunRestartPolicy.mayRecoverStartup(VpnStartupResult.RETRYABLE_FAILURE, true, false, false, true))
        assertFalse(TunRestartPolicy.mayRecoverStartup(VpnStartupResult.RETRYABLE_FAILURE, true, true, true, true))
        assertFalse(TunRestartPolicy.mayRecoverStartup(VpnStartupResult.RETRYABLE_FAILURE, true, true, false, false))

        // Each failure type maps to its own class, and other exceptions such as IOException count
        // as retryable.
        assertEquals(VpnStartupResult.PERMISSION_REQUIRED, VpnStartupResult.fromFailure(SecurityException()))
        assertEquals(VpnStartupResult.INVALID_CONFIGURATION, VpnStartupResult.fromFailure(IllegalArgumentException()))
        assertEquals(VpnStartupResult.NATIVE_UNAVAILABLE, VpnStartupResult.fromFailure(UnsatisfiedLinkError()))
        assertEquals(VpnStartupResult.RETRYABLE_FAILURE, VpnStartupResult.fromFailure(java.io.IOException()))
    }

    /** One tun recovery at a time; a cancelled or finished attempt can no longer complete. */
    @Test
    fun tunRecoveryAttempts() {
        val tracker = TunRecoveryAttemptTracker()
        val first = tracker.begin()!!
        // A second begin while one attempt is in flight returns null.
        assertNull(tracker.begin())
        assertTrue(tracker.isCurrent(first) && tracker.isInFlight())
        tracker.cancel()
        // Cancel makes the first id stale, so completing it later fails.
        assertFalse(tracker.complete(first))
        val second = tracker.begin()!!
        // Ids move on by more than one across a cancel, so an old id never matches a new attempt.
        assertTrue(second > first + 1)
        assertTrue(tracker.complete(second))
        // An attempt completes once; a second complete returns false and leaves nothing in flight.
        assertFalse(tracker.complete(second))
        assertFalse(tracker.isInFlight())
    }

    /** Shutdown closes the interface only after tun2socks stopped and the core reported its stop. */
    @Test
    fun shutdownClosesInterfaceLast() {
        val steps = mutableListOf<String>()
        var coreStopped: (() -> Unit)? = null
        // Requesting the core stop returns true and keeps the callback. A failure in cancelling
        // the notification is reported by stage name, and the service stop still runs after it.
        ServiceLifecycleSafety.shutdown(
            stopTun2Socks = { steps += "tun" },
            requestCoreStop = { done -> coreStopped = done; steps += "core"; true },
            closeInterface = { steps += "close" },
            cancelNotification = { throw IllegalStateException("notification") },
            stopService = { steps += "service" },
            onFailure = { stage, _ -> steps += "failed:$stage" },
        )
        assertEquals(listOf("tun", "core", "failed:cancel notification", "service"), steps)
        coreStopped!!()
        // The callback is called twice, so the single "close" shows that the interface is closed
        // once, and only after the core reported its stop.
        coreStopped!!()
        assertEquals("close", steps.last())
        assertEquals(1, steps.count { it == "close" })

        steps.clear()
        // If stopping tun2socks throws, only that failure is recorded: the interface is not closed
        // and no later step adds an entry.
        ServiceLifecycleSafety.shutdown(
            stopTun2Socks = { throw IllegalStateException("tun") },
            requestCoreStop = { false },
            closeInterface = { steps += "close" },
            cancelNotification = {},
            stopService = null,
            onFailure = { stage, _ -> steps += "failed:$stage" },
        )
        assertEquals(listOf("failed:stop tun2socks"), steps)
    }
}
