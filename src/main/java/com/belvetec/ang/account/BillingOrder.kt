/*
 * Immutable order state built by BillingOrderResponseParser; payment link, expiry times and
 * refresh flag are optional.
 */
package com.belvetec.ang.account

data class BillingOrder(
    val opaqueRef: String,
    val status: String,
    val fulfillmentStatus: String,
    val amountRub: Long,
    val paymentUrl: String? = null,
    val expiresAtEpochSeconds: Long? = null,
    val subscriptionExpiresAtEpochSeconds: Long? = null,
    val refreshSubscription: Boolean = false,
)
