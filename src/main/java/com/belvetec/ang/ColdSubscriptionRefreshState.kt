/*
 * Tracks the one-time cold-start subscription refresh, the single active update token and the
 * automatic-selection flag, with every method synchronized on the instance. claimColdStartRefresh
 * moves UNCLAIMED to PENDING, and the next update begun while PENDING becomes the cold refresh.
 * Finishing that update with completed=true reaches COMPLETE; otherwise the phase returns to
 * PENDING so it can be retried. The top-level functions are pure decisions used around this state.
 */
package com.belvetec.ang

internal class ColdSubscriptionRefreshState {
    enum class Phase { UNCLAIMED, PENDING, UPDATING, COMPLETE }

    private var phase = Phase.UNCLAIMED
    private var coldStartUpdateToken: Long? = null
    private var activeUpdateToken: Long? = null
    private var activeUpdateAllowsConcurrentSelection = false
    private var automaticSelectionActive = false
    private var nextUpdateToken = 1L

    @Synchronized
    fun claimColdStartRefresh(): Boolean {
        // Only the first call returns true; any later call returns false whatever the phase.
        if (phase != Phase.UNCLAIMED) return false

        val activeToken = activeUpdateToken
        if (activeToken == null) {
            phase = Phase.PENDING
        } else {
            // An update already running is adopted as the cold-start refresh, so its finish
            // settles the phase.
            phase = Phase.UPDATING
            coldStartUpdateToken = activeToken
        }
        return true
    }

    @Synchronized
    fun tryBeginSubscriptionUpdate(
        allowsConcurrentSelection: Boolean = false,
        ownedByPausedAutomaticSelection: Boolean = false
    ): SubscriptionUpdateClaim? {
        // Only one update runs at a time. An active selection blocks updates unless the caller is
        // that paused selection itself.
        if (
            activeUpdateToken != null ||
            (automaticSelectionActive && !ownedByPausedAutomaticSelection)
        ) return null

        val token = nextUpdateToken++
        val coldRefresh = phase == Phase.PENDING
        activeUpdateToken = token
        activeUpdateAllowsConcurrentSelection = allowsConcurrentSelection
        if (coldRefresh) {
            phase = Phase.UPDATING
            coldStartUpdateToken = token
        }
        return SubscriptionUpdateClaim(token, coldRefresh)
    }

    @Synchronized
    fun finishSubscriptionUpdate(
        claim: SubscriptionUpdateClaim,
        completed: Boolean
    ): Boolean {
        // A stale or unknown claim changes nothing and returns false.
        if (activeUpdateToken != claim.token) return false
        activeUpdateToken = null
        activeUpdateAllowsConcurrentSelection = false

        val coldRefresh = coldStartUpdateToken == claim.token
        if (coldRefresh) {
            phase = if (completed) Phase.COMPLETE else Phase.PENDING
            coldStartUpdateToken = null
        }
        return coldRefresh
    }

    @Synchronized
    fun tryBeginAutomaticSelection(): Boolean {
        // An active update blocks selection unless it was begun with allowsConcurrentSelection.
        if (
            automaticSelectionActive ||
            (activeUpdateToken != null && !activeUpdateAllowsConcurrentSelection)
        ) return false

        automaticSelectionActive = true
        return true
    }

    @Synchronized
    fun finishAutomaticSelection() {
        automaticSelectionActive = false
    }

    @Synchronized
    fun phase(): Phase = phase

    @Synchronized
    fun isSubscriptionUpdateInProgress(): Boolean = activeUpdateToken != null

    @Synchronized
    fun isAutomaticSelectionActive(): Boolean = automaticSelectionActive
}

/** Keeps cold-start local profile publication and subscription refresh in a safe order. */
internal fun localProfilesColdStartAction(connectOnAppStart: Boolean): LocalProfilesColdStartAction =
    if (connectOnAppStart) {
        LocalProfilesColdStartAction.CONNECT_THEN_REFRESH
    } else {
        LocalProfilesColdStartAction.REFRESH_NOW
    }

/**
 * Example: while a selection is active, now 10_000 with a deadline of 12_000 gives WAIT, and now
 * 12_000 gives CANCEL_AND_WAIT.
 */
internal fun coldRefreshSelectorAction(
    automaticSelectionActive: Boolean,
    nowElapsedMillis: Long,
    selectorDeadlineElapsedMillis: Long,
): ColdRefreshSelectorAction = when {
    !automaticSelectionActive -> ColdRefreshSelectorAction.REFRESH
    nowElapsedMillis < selectorDeadlineElapsedMillis -> ColdRefreshSelectorAction.WAIT
    else -> ColdRefreshSelectorAction.CANCEL_AND_WAIT
}

internal fun coldSubscriptionRefreshCompleted(failureCount: Int): Boolean = failureCount == 0

/**
 * All three must hold. A claim 1_999 ms old with a 2_000 ms grace returns false.
 */
internal fun shouldReleaseAutomaticSelectionClaim(
    markerPresent: Boolean,
    serviceRunning: Boolean,
    claimAgeMillis: Long,
    startGraceMillis: Long,
): Boolean = !markerPresent && !serviceRunning && claimAgeMillis >= startGraceMillis
