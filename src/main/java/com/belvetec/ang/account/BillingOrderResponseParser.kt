/*
 * Turns a JSON billing order, bare or nested under "response", into a BillingOrder. It throws
 * IllegalArgumentException when the order is rejected, the reference is invalid, the amount is
 * missing or the payment link is unsafe. Statuses are trimmed and lowercased, and both expiry
 * fields go through AccountLoginResponseParser.parseExpireAt.
 */
package com.belvetec.ang.account

import com.google.gson.JsonParser

object BillingOrderResponseParser {
    /**
     * Accepts 1 to 200 letters, digits, underscores or hyphens, so "ord_1-A" passes and a
     * reference with a space or slash fails.
     */
    private val safeOpaqueRef = Regex("^[A-Za-z0-9_-]{1,200}$")

    /**
     * Parses a billing order, optionally wrapped in a "response" object.
     * Only a safe opaque order reference is accepted; a non-blank payment URL
     * that fails the HTTPS policy is rejected.
     */
    fun parse(rawJson: String): BillingOrder {
        val root = JsonParser.parseString(rawJson).asJsonObject
        val body = root.objectOrNull("response") ?: root
        val ok = body.booleanOrNull("ok")
        // Only an explicit false rejects the order; a null ok lets parsing go on.
        if (ok == false) throw IllegalArgumentException("Billing order request was rejected")

        // The first present key among orderId, opaqueRef and ref wins, so an invalid orderId fails
        // even if ref would pass.
        val opaqueRef = (
            body.stringOrNull("orderId")
                ?: body.stringOrNull("opaqueRef")
                ?: body.stringOrNull("ref")
            )
            ?.trim()
            ?.takeIf { safeOpaqueRef.matches(it) }
            ?: throw IllegalArgumentException("Missing or invalid order reference")

        // A blank status becomes unknown, while a blank fulfillment status becomes pending.
        val status = body.stringOrNull("status")
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: "unknown"

        val fulfillmentStatus = body.stringOrNull("fulfillmentStatus")
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: "pending"

        val amountRub = body.nonNegativeLongOrNull("amountRub")
            ?: throw IllegalArgumentException("Missing order amount")

        val rawPaymentUrl = body.stringOrNull("paymentUrl")
        val paymentUrl = BillingPaymentUrlPolicy.normalizeHttpsUrl(rawPaymentUrl)
        // A missing or blank link leaves paymentUrl null; only a non-blank link the policy refuses
        // stops parsing.
        if (!rawPaymentUrl.isNullOrBlank() && paymentUrl == null) {
            throw IllegalArgumentException("Unsafe payment URL")
        }
        val refreshSubscription = body.booleanOrNull("refreshSubscription") ?: false
        return BillingOrder(
            opaqueRef = opaqueRef,
            status = status,
            fulfillmentStatus = fulfillmentStatus,
            amountRub = amountRub,
            paymentUrl = paymentUrl,
            expiresAtEpochSeconds = AccountLoginResponseParser.parseExpireAt(body.get("expiresAt")),
            subscriptionExpiresAtEpochSeconds = AccountLoginResponseParser.parseExpireAt(
                body.get("subscriptionExpiresAt")
            ),
            refreshSubscription = refreshSubscription,
        )
    }
}
