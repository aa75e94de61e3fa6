/*
 * Decides whether a checkout payment link must be renewed: it renews when the link fails the HTTPS
 * policy or has no expiry.
 */
package com.belvetec.ang.account

object BillingCheckoutRecoveryPolicy {
    const val EXPIRY_SAFETY_WINDOW_SECONDS: Long = 30L

    fun shouldRenewPaymentUrl(
        paymentUrl: String?,
        expiresAtEpochSeconds: Long?,
        nowEpochSeconds: Long,
    ): Boolean {
        if (BillingPaymentUrlPolicy.normalizeHttpsUrl(paymentUrl) == null) return true
        if (expiresAtEpochSeconds == null) return true
        // With now=1000, an expiry at 1030 renews the link and 1031 keeps it.
        return expiresAtEpochSeconds <= nowEpochSeconds + EXPIRY_SAFETY_WINDOW_SECONDS
    }
}
