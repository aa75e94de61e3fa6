package com.belvetec.ang.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingPolicyTest {
    /** Checkout opens only https links without credentials or control characters. */
    @Test
    fun paymentUrlPolicy() {
        assertEquals("https://pay.example/checkout?id=1", BillingPaymentUrlPolicy.normalizeHttpsUrl("  https://pay.example/checkout?id=1 "))
        assertEquals("https://pay.example/%D0%BE%D0%BA", BillingPaymentUrlPolicy.normalizeHttpsUrl("https://pay.example/ок"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl(null))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("http://pay.example/"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("https://user:pw@pay.example/"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("https://pay.example/\u0000x"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("javascript:alert(1)"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("https://pay.example/" + "a".repeat(4_096)))
    }

    /** Only the service's own https return paths count as a payment return. */
    @Test
    fun returnUrlPolicy() {
        assertTrue(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/mobile/payment/return?order=1"))
        assertTrue(BillingReturnUrlPolicy.isExpected("HTTPS://VPN-SERVICE.example/checkout/success"))
        assertTrue(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/checkout/fail"))
        assertFalse(BillingReturnUrlPolicy.isExpected(null))
        assertFalse(BillingReturnUrlPolicy.isExpected("http://vpn-service.example/checkout/success"))
        assertFalse(BillingReturnUrlPolicy.isExpected("https://other.example/checkout/success"))
        assertFalse(BillingReturnUrlPolicy.isExpected("https://u@vpn-service.example/checkout/success"))
        assertFalse(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/checkout/success/"))
        assertFalse(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/checkout/%73uccess"))
    }

    /** A stored checkout link is reused only while it is valid and not within 30 s of expiry. */
    @Test
    fun checkoutRecoveryRenewsExpiringOrInvalidLinks() {
        val url = "https://pay.example/c"
        assertFalse(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(url, 1_031, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(url, 1_030, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(url, null, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl("http://pay.example/c", 9_999, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(null, 9_999, 1_000))
    }

    /** Order status maps to the payment state: failure beats fulfilment, fulfilment beats paid. */
    @Test
    fun paymentStateMapping() {
        fun state(status: String, fulfillment: String) =
            BillingPaymentStateMapper.from(BillingOrder("ref", status, fulfillment, amountRub = 100))
        assertEquals(BillingPaymentState.FAILED, state("Cancelled", "fulfilled"))
        assertEquals(BillingPaymentState.FULFILLED, state("paid", "Completed"))
        assertEquals(BillingPaymentState.FULFILLED, state("complete", "pending"))
        assertEquals(BillingPaymentState.SYNCING, state("paid", "failed"))
        assertEquals(BillingPaymentState.PAID, state("PAID", "pending"))
        assertEquals(BillingPaymentState.PENDING, state("waiting", "pending"))
        assertEquals(BillingPaymentState.UNKNOWN, state("refunded", "pending"))
    }
}
