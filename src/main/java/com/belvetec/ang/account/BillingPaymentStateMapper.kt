/*
 * Maps a BillingOrder's status and fulfillment strings, compared case-insensitively, to a
 * BillingPaymentState.
 */
package com.belvetec.ang.account

import java.util.Locale

internal object BillingPaymentStateMapper {
    fun from(order: BillingOrder): BillingPaymentState {
        val status = order.status.lowercase(Locale.ROOT)
        val fulfillment = order.fulfillmentStatus.lowercase(Locale.ROOT)
        // Branch order sets precedence: a failed status beats any fulfillment, so "cancelled" with
        // "completed" is FAILED, while "paid" with fulfillment "failed" becomes SYNCING, not
        // FAILED.
        return when {
            status in setOf("failed", "cancelled", "canceled", "expired") -> BillingPaymentState.FAILED
            fulfillment in setOf("fulfilled", "complete", "completed") ||
                status in setOf("fulfilled", "complete", "completed") -> BillingPaymentState.FULFILLED
            status == "paid" && fulfillment in setOf("processing", "syncing", "failed") -> BillingPaymentState.SYNCING
            status == "paid" -> BillingPaymentState.PAID
            status in setOf("pending", "new", "waiting") -> BillingPaymentState.PENDING
            else -> BillingPaymentState.UNKNOWN
        }
    }
}
