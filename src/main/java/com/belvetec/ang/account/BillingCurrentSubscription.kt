/*
 * Subscription snapshot in which every field is optional and defaults to null.
 */
package com.belvetec.ang.account

data class BillingCurrentSubscription(
    val planId: Int? = null,
    val planName: String? = null,
    val subscriptionType: String? = null,
    val subscriptionTypeLabel: String? = null,
    val expiresAtEpochSeconds: Long? = null,
)
