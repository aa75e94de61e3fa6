/*
 * Checks the billing helpers as pure functions: the checkout and return URL filters, the rule for
 * reusing a stored checkout link, the mapping from order and fulfilment status to a payment state,
 * and the catalog and order response parsers. The tests share no state. Each parser gets raw JSON,
 * with or without a "response" wrapper, and its output is compared to whole value objects. A field
 * added to those data classes therefore needs the expectations here updated.
 */
package com.belvetec.ang.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingPolicyTest {
    /** Checkout opens only https links without credentials or control characters. */
    @Test
    fun paymentUrlPolicy() {
        // Surrounding whitespace is trimmed and the URL is otherwise returned as given.
        assertEquals("https://pay.example/checkout?id=1", BillingPaymentUrlPolicy.normalizeHttpsUrl("  https://pay.example/checkout?id=1 "))
        // Non-ASCII path characters come back percent-encoded as UTF-8 bytes.
        assertEquals("https://pay.example/%D0%BE%D0%BA", BillingPaymentUrlPolicy.normalizeHttpsUrl("https://pay.example/ок"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl(null))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("http://pay.example/"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("https://user:pw@pay.example/"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("https://pay.example/\u0000x"))
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("javascript:alert(1)"))
        // The whole URL here is 4,116 characters and is refused on length alone, so the length cap
        // lies below that.
        assertNull(BillingPaymentUrlPolicy.normalizeHttpsUrl("https://pay.example/" + "a".repeat(4_096)))
    }

    /** Only the service's own https return paths count as a payment return. */
    @Test
    fun returnUrlPolicy() {
        assertTrue(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/mobile/payment/return?order=1"))
        // Scheme and host are compared without regard to case.
        assertTrue(BillingReturnUrlPolicy.isExpected("HTTPS://VPN-SERVICE.example/checkout/success"))
        assertTrue(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/checkout/fail"))
        assertFalse(BillingReturnUrlPolicy.isExpected(null))
        assertFalse(BillingReturnUrlPolicy.isExpected("http://vpn-service.example/checkout/success"))
        assertFalse(BillingReturnUrlPolicy.isExpected("https://other.example/checkout/success"))
        assertFalse(BillingReturnUrlPolicy.isExpected("https://u@vpn-service.example/checkout/success"))
        // Paths must match exactly; a trailing slash alone is enough to refuse the URL.
        assertFalse(BillingReturnUrlPolicy.isExpected("https://vpn-service.example/checkout/success/"))
    }

    /** A stored checkout link is reused only while it is valid and not within 30 s of expiry. */
    @Test
    fun checkoutRecoveryRenewsExpiringOrInvalidLinks() {
        val url = "https://pay.example/c"
        // The arguments are link, expiry and now, in seconds. An expiry of 1_031 is 31 s ahead of
        // 1_000, so the link is kept. At 1_030 exactly 30 s remain and the link is renewed, so the
        // 30 s margin is inclusive.
        assertFalse(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(url, 1_031, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(url, 1_030, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(url, null, 1_000))
        // A link that is not https is renewed however far away its expiry lies.
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl("http://pay.example/c", 9_999, 1_000))
        assertTrue(BillingCheckoutRecoveryPolicy.shouldRenewPaymentUrl(null, 9_999, 1_000))
    }

    /** Order status maps to the payment state: failure beats fulfilment, fulfilment beats paid. */
    @Test
    fun paymentStateMapping() {
        fun state(status: String, fulfillment: String) =
            BillingPaymentStateMapper.from(BillingOrder("ref", status, fulfillment, amountRub = 100))
        // Case is ignored throughout, and a cancelled order status wins even over a fulfilled
        // fulfilment.
        assertEquals(BillingPaymentState.FAILED, state("Cancelled", "fulfilled"))
        assertEquals(BillingPaymentState.FULFILLED, state("paid", "Completed"))
        // A "complete" order status is enough for FULFILLED even while fulfilment is still
        // pending.
        assertEquals(BillingPaymentState.FULFILLED, state("complete", "pending"))
        // A paid order whose fulfilment failed yields SYNCING, not FAILED.
        assertEquals(BillingPaymentState.SYNCING, state("paid", "failed"))
        assertEquals(BillingPaymentState.PAID, state("PAID", "pending"))
        assertEquals(BillingPaymentState.PENDING, state("waiting", "pending"))
        // A status the mapper does not recognise, such as refunded, yields UNKNOWN.
        assertEquals(BillingPaymentState.UNKNOWN, state("refunded", "pending"))
    }

    /** The catalog keeps only well-formed plans, tariffs and methods; a rejected or empty paying catalog fails. */
    @Test
    fun catalogParsing() {
        val tariff = """{"code":"Std","label":"Standard","priceRub":"199","deviceLimit":3,"trafficLimitGb":0,"emoji":"⭐"}"""
        val catalog = BillingCatalogResponseParser.parse(
            """{"response":{"currency":"usd","plans":[
              {"id":1,"name":"Month","durationDays":30,"tariffs":[$tariff,{"code":"bad code","label":"x","priceRub":1,"deviceLimit":1,"trafficLimitGb":1}]},
              {"id":2,"name":"Gift","durationDays":30,"kind":"gift","tariffs":[$tariff]},
              {"id":0,"name":"Zero","durationDays":30,"tariffs":[$tariff]}],
             "paymentMethods":[{"code":"SBP","label":"SBP"},{"code":"crypto","label":"C"},{"code":"sbp","label":"again"}],
             "currentSubscription":{"planId":1,"subscriptionType":"STD","expiresAt":"2024-01-01T00:00:00Z"}}}"""
        )
        // Plan 2 drops out for its gift kind and plan 0 for its id of 0. Plan 1 stays, but keeps
        // only its first tariff, because the code "bad code" contains a space.
        assertEquals(listOf(1), catalog.plans.map { it.id })
        // The tariff code is lower-cased, and the string price "199" reads as 199.
        assertEquals(BillingTariff("std", "Standard", "⭐", "", 3, 0, 199), catalog.plans.single().tariffs.single())
        // Method codes are lower-cased and "crypto" is dropped. The repeated "sbp" keeps the first
        // entry's label, SBP.
        assertEquals(listOf(BillingPaymentMethod("sbp", "SBP")), catalog.paymentMethods)
        // The currency code is upper-cased.
        assertEquals("USD", catalog.currency)
        // The ISO-8601 UTC expiresAt becomes epoch seconds 1_704_067_200, and subscriptionType is
        // lower-cased like the tariff codes.
        assertEquals(BillingCurrentSubscription(1, null, "std", null, 1_704_067_200), catalog.currentSubscription)

        val closed = BillingCatalogResponseParser.parse("""{"paymentsEnabled":false,"currency":"rubles"}""")
        assertEquals(false, closed.paymentsEnabled)
        // With payments disabled, a catalog with no plans still parses, and "rubles" maps to the
        // code RUB.
        assertEquals("RUB", closed.currency)
        // Each body must throw: an explicit ok false, a paying catalog with no plans, plans with
        // no payment methods, and a top-level array.
        listOf(
            """{"ok":false,"paymentsEnabled":false}""",
            """{"plans":[],"paymentMethods":[{"code":"card","label":"Card"}]}""",
            """{"plans":[{"id":1,"name":"M","durationDays":30,"tariffs":[$tariff]}]}""",
            "[]",
        ).forEach { raw -> assertThrows(raw, Exception::class.java) { BillingCatalogResponseParser.parse(raw) } }
    }

    /** An order needs a safe reference and an amount; an unsafe payment link rejects it, a missing one does not. */
    @Test
    fun orderParsing() {
        val order = BillingOrderResponseParser.parse(
            """{"response":{"opaqueRef":" ord_1 ","status":"PAID","amountRub":199,"paymentUrl":"https://pay.example/x","expiresAt":1700000000,"subscriptionExpiresAt":"1700086400"}}"""
        )
        // The ref is trimmed, the status lower-cased and fulfilment defaults to pending. The
        // string subscription expiry "1700086400" reads as a number.
        assertEquals(BillingOrder("ord_1", "paid", "pending", 199, "https://pay.example/x", 1_700_000_000, 1_700_086_400), order)
        // When both orderId and ref are present, orderId wins. A missing status becomes "unknown",
        // a blank paymentUrl counts as absent, and an amount of 0 is accepted.
        val bare = BillingOrderResponseParser.parse("""{"orderId":"a","ref":"b","amountRub":0,"paymentUrl":" "}""")
        assertEquals(BillingOrder("a", "unknown", "pending", 0), bare)
        // Each body fails with IllegalArgumentException: ok false, a ref containing a slash, a
        // negative amount, and a plain-http payment link.
        listOf(
            """{"ok":false,"ref":"a","amountRub":1}""",
            """{"ref":"a/b","amountRub":1}""",
            """{"ref":"a","amountRub":-1}""",
            """{"ref":"a","amountRub":1,"paymentUrl":"http://pay.example/"}""",
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { BillingOrderResponseParser.parse(raw) } }
    }
}
