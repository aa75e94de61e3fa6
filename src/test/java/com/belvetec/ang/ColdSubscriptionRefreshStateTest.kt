package com.belvetec.ang

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ColdSubscriptionRefreshStateTest {
    private val state = ColdSubscriptionRefreshState()
    private val phase get() = state.phase()

    /** The launch claim makes the next update the cold refresh; a failed one is retried by the next. */
    @Test
    fun coldRefreshIsClaimedOnceAndRetriedUntilComplete() {
        assertTrue(state.claimColdStartRefresh())
        assertFalse(state.claimColdStartRefresh())
        assertEquals(ColdSubscriptionRefreshState.Phase.PENDING, phase)

        val failed = state.tryBeginSubscriptionUpdate()!!
        assertTrue(failed.completesColdStartRefresh)
        assertNull(state.tryBeginSubscriptionUpdate())
        assertTrue(state.finishSubscriptionUpdate(failed, completed = false))
        assertFalse(state.finishSubscriptionUpdate(failed, completed = true))
        assertEquals(ColdSubscriptionRefreshState.Phase.PENDING, phase)

        val retry = state.tryBeginSubscriptionUpdate()!!
        assertTrue(retry.completesColdStartRefresh)
        assertTrue(state.finishSubscriptionUpdate(retry, completed = true))
        assertEquals(ColdSubscriptionRefreshState.Phase.COMPLETE, phase)

        val later = state.tryBeginSubscriptionUpdate()!!
        assertFalse(later.completesColdStartRefresh)
        assertFalse(state.finishSubscriptionUpdate(later, completed = true))
        assertFalse(state.isSubscriptionUpdateInProgress())
    }

    /** A claim made while an update runs adopts that update as the cold refresh. */
    @Test
    fun claimAdoptsRunningUpdate() {
        val running = state.tryBeginSubscriptionUpdate()!!
        assertFalse(running.completesColdStartRefresh)
        assertTrue(state.claimColdStartRefresh())
        assertEquals(ColdSubscriptionRefreshState.Phase.UPDATING, phase)
        assertTrue(state.finishSubscriptionUpdate(running, completed = true))
        assertEquals(ColdSubscriptionRefreshState.Phase.COMPLETE, phase)
    }

    /** Updates and automatic selection exclude each other unless the update allows it or belongs to it. */
    @Test
    fun updatesAndAutomaticSelectionExcludeEachOther() {
        val update = state.tryBeginSubscriptionUpdate()!!
        assertFalse(state.tryBeginAutomaticSelection())
        state.finishSubscriptionUpdate(update, completed = true)

        val concurrent = state.tryBeginSubscriptionUpdate(allowsConcurrentSelection = true)!!
        assertTrue(state.tryBeginAutomaticSelection())
        assertFalse(state.tryBeginAutomaticSelection())
        state.finishSubscriptionUpdate(concurrent, completed = true)

        assertNull(state.tryBeginSubscriptionUpdate())
        assertNotNull(state.tryBeginSubscriptionUpdate(ownedByPausedAutomaticSelection = true))
        state.finishAutomaticSelection()
        assertFalse(state.isAutomaticSelectionActive())
    }

    /** The launch-time helpers: order, selector wait, retry backoff, freshness and claim release. */
    @Test
    fun coldStartHelpers() {
        assertEquals(LocalProfilesColdStartAction.CONNECT_THEN_REFRESH, localProfilesColdStartAction(connectOnAppStart = true))
        assertEquals(LocalProfilesColdStartAction.REFRESH_NOW, localProfilesColdStartAction(connectOnAppStart = false))
        assertEquals(ColdRefreshSelectorAction.REFRESH, coldRefreshSelectorAction(false, 10, 5))
        assertEquals(ColdRefreshSelectorAction.WAIT, coldRefreshSelectorAction(true, 4, 5))
        assertEquals(ColdRefreshSelectorAction.CANCEL_AND_WAIT, coldRefreshSelectorAction(true, 5, 5))
        assertTrue(coldSubscriptionRefreshCompleted(0))
        assertFalse(coldSubscriptionRefreshCompleted(1))

        val backoff = ColdSubscriptionRefreshRetryBackoff()
        assertEquals(listOf(30_000L, 60_000L, 120_000L, 240_000L, 300_000L, 300_000L), (1..6).map { backoff.nextDelayMillis() })
        assertThrows(IllegalArgumentException::class.java) { ColdSubscriptionRefreshRetryBackoff(10, 5) }

        val now = 1_000_000L
        assertFalse(shouldRefreshSubscriptionsOnAppOpen(emptyList(), now, 100))
        assertFalse(shouldRefreshSubscriptionsOnAppOpen(listOf(now - 100, now), now, 100))
        assertTrue(shouldRefreshSubscriptionsOnAppOpen(listOf(now, now - 101), now, 100))
        assertTrue(shouldRefreshSubscriptionsOnAppOpen(listOf(0L), now, 100))
        assertTrue(shouldRefreshSubscriptionsOnAppOpen(listOf(now + 1), now, 100))
        assertEquals(now, latestSuccessfulSubscriptionUpdateMillis(listOf(-5L, now, 7L)))
        assertNull(latestSuccessfulSubscriptionUpdateMillis(listOf(0L, -1L)))

        assertTrue(shouldReleaseAutomaticSelectionClaim(false, false, claimAgeMillis = 5_000, startGraceMillis = 5_000))
        assertFalse(shouldReleaseAutomaticSelectionClaim(true, false, 9_000, 5_000))
        assertFalse(shouldReleaseAutomaticSelectionClaim(false, true, 9_000, 5_000))
        assertFalse(shouldReleaseAutomaticSelectionClaim(false, false, 4_999, 5_000))
    }
}
