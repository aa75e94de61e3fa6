/*
 * Coarse payment lifecycle states derived from order and fulfillment statuses.
 */
package com.belvetec.ang.account

internal enum class BillingPaymentState {
    PENDING,
    PAID,
    SYNCING,
    FULFILLED,
    FAILED,
    UNKNOWN
}
