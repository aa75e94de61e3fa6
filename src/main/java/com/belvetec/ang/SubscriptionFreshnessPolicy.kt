/*
 * Judges subscription freshness from per-subscription success timestamps and finds the newest
 * positive one.
 */
package com.belvetec.ang

/** Returns true when any known subscription update has no recent successful marker. */
internal fun shouldRefreshSubscriptionsOnAppOpen(
    lastSuccessfulUpdatesMillis: Collection<Long>,
    nowMillis: Long,
    freshnessWindowMillis: Long,
): Boolean {
    require(freshnessWindowMillis >= 0L)
    // Empty input never refreshes, but any zero, future or stale timestamp does: with now 100 and
    // window 30, a timestamp of 60 gives 40 > 30.
    return lastSuccessfulUpdatesMillis.isNotEmpty() && lastSuccessfulUpdatesMillis.any { timestamp ->
        timestamp <= 0L || timestamp > nowMillis || nowMillis - timestamp > freshnessWindowMillis
    }
}

internal fun latestSuccessfulSubscriptionUpdateMillis(
    lastSuccessfulUpdatesMillis: Collection<Long>,
): Long? = lastSuccessfulUpdatesMillis.asSequence().filter { it > 0L }.maxOrNull()
