/*
 * Immutable checkout request: plan id, subscription type, payment method and idempotency key.
 */
package com.belvetec.ang.account

data class BillingCheckoutRequest(
    val planId: Int,
    val subscriptionType: String,
    val paymentMethod: String,
    val idempotencyKey: String,
)
