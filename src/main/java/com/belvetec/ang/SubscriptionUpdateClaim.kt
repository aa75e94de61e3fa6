/*
 * Pairs a token with whether the update completes the cold-start refresh.
 */
package com.belvetec.ang

class SubscriptionUpdateClaim internal constructor(
    internal val token: Long,
    internal val completesColdStartRefresh: Boolean,
)
