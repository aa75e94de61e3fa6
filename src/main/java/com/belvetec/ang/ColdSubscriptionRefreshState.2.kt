package com.belvetec.ang

/** Keeps cold-start local profile publication and subscription refresh in a safe order. */
internal fun localProfilesColdStartAction(connectOnAppStart: Boolean): LocalProfilesColdStartAction =
    if (connectOnAppStart) {
        // Connecting first defers the refresh until after the connect step instead of running it
        // at once.
        LocalProfilesColdStartAction.CONNECT_THEN_REFRESH
    } else {
        LocalProfilesColdStartAction.REFRESH_NOW
    }

/**
 * With automatic selection active, refresh always waits; past the deadline the selection is also
 * cancelled.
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
 * All three must hold: no marker, service stopped, and age at least the grace. For example, age
 * 5000 with grace 5000 releases.
 */
internal fun shouldReleaseAutomaticSelectionClaim(
    markerPresent: Boolean,
    serviceRunning: Boolean,
    claimAgeMillis: Long,
    startGraceMillis: Long,
): Boolean = !markerPresent && !serviceRunning && claimAgeMillis >= startGraceMillis
