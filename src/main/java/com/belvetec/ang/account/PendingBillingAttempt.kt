/*
 * Holds one billing attempt's plan, type, method and idempotency key.
 */
package com.belvetec.ang.account

internal data class PendingBillingAttempt(
    val planId: Int,
    val subscriptionType: String,
    val paymentMethod: String,
    val idempotencyKey: String
)
