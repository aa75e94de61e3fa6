/*
 * Order reference plus an optional payment URL and its epoch-second expiry.
 */
package com.belvetec.ang.account

data class PendingBillingOrder(
    val opaqueRef: String,
    val paymentUrl: String?,
    val paymentUrlExpiresAtEpochSeconds: Long?
)
