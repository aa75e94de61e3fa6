/*
 * Holds the counts from refreshing subscriptions so that separate refreshes can be combined into
 * one summary.
 */
package com.belvetec.ang.dto

/** Counts of one or more subscription updates; results of several updates add up. */
data class SubscriptionUpdateResult(
    val configCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val skippedCount: Int = 0,
    val totalSubscriptions: Int = 0
) {
    /**
     * Sums each count field by field, so (2 ok, 1 failed) + (3 ok, 0 failed) gives 5 ok, 1 failed.
     * A default instance is all zeros and works as the start value of a fold.
     */
    operator fun plus(other: SubscriptionUpdateResult) = SubscriptionUpdateResult(
        configCount + other.configCount,
        successCount + other.successCount,
        failureCount + other.failureCount,
        skippedCount + other.skippedCount,
        totalSubscriptions + other.totalSubscriptions
    )
}
