package com.belvetec.ang.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest {
    /** A token is sent as an HTTP credential only when it is printable ASCII without spaces. */
    @Test
    fun accessTokenRules() {
        assertTrue(AccountCredentialRules.isValidAccessToken("abc.DEF-123_~!"))
        assertTrue(AccountCredentialRules.isValidAccessToken("x".repeat(4_096)))
        assertFalse(AccountCredentialRules.isValidAccessToken(null))
        assertFalse(AccountCredentialRules.isValidAccessToken("   "))
        assertFalse(AccountCredentialRules.isValidAccessToken("x".repeat(4_097)))
    }

    /** Registration e-mails are trimmed and lowercased, need one '@' and a domain without edge dots. */
    @Test
    fun registrationEmailRules() {
        assertEquals("user@mail.example", AccountRegistrationRules.normalizeEmail("  User@Mail.Example "))
        assertTrue(AccountRegistrationRules.isValidEmail(" User@Mail.Example "))
        assertTrue(AccountRegistrationRules.isValidEmail("a@b"))
        assertFalse(AccountRegistrationRules.isValidEmail("@mail.example"))
        assertFalse(AccountRegistrationRules.isValidEmail("a@b@c"))
        assertFalse(AccountRegistrationRules.isValidEmail("a b@mail.example"))
        assertFalse(AccountRegistrationRules.isValidEmail("user@.example"))
        assertFalse(AccountRegistrationRules.isValidEmail("user@example."))
        assertFalse(AccountRegistrationRules.isValidEmail("x".repeat(65) + "@mail.example"))
    }

    /** A pending billing order belongs only to the account whose token made its fingerprint. */
    @Test
    fun billingOwnerBinding() {
        val fingerprint = BillingOwnerBinding.fingerprint("token-one")
        assertTrue(fingerprint.matches(Regex("[0-9a-f]{64}")))
        assertFalse(fingerprint.contains("token-one"))
        assertTrue(BillingOwnerBinding.belongsTo(fingerprint, "token-one"))
        assertFalse(BillingOwnerBinding.belongsTo(fingerprint, "token-two"))
        assertFalse(BillingOwnerBinding.belongsTo(null, "token-one"))
        assertFalse(BillingOwnerBinding.belongsTo(fingerprint, "bad token"))
        assertThrows(IllegalArgumentException::class.java) { BillingOwnerBinding.fingerprint(" ") }
    }

    /** The subscription-userinfo header gives used (upload + download), limit and expiry. */
    @Test
    fun subscriptionUserInfoHeader() {
        val parsed = AccountTrafficMetadataParser.parseSubscriptionUserInfo(
            "upload=100; Download = 250; total=1000; expire=1700000000"
        )
        assertEquals(AccountTrafficMetadata(usedBytes = 350, limitBytes = 1000, expireAtEpochSeconds = 1700000000), parsed)
        assertEquals(
            AccountTrafficMetadata(usedBytes = 5, limitBytes = 0, expireAtEpochSeconds = null),
            AccountTrafficMetadataParser.parseSubscriptionUserInfo("download=5;total=0;expire=-1"),
        )
        assertNull(AccountTrafficMetadataParser.parseSubscriptionUserInfo(null))
        assertNull(AccountTrafficMetadataParser.parseSubscriptionUserInfo("total=1000"))
        assertNull(AccountTrafficMetadataParser.parseSubscriptionUserInfo("upload=1;download=2"))
        assertNull(AccountTrafficMetadataParser.parseSubscriptionUserInfo("upload=-1;download=2;total=9"))
        assertNull(AccountTrafficMetadataParser.parseSubscriptionUserInfo("upload=${Long.MAX_VALUE};download=1;total=9"))
    }

    private fun session(status: String? = "ACTIVE", expireAt: Long? = null, used: Long? = null, limit: Long? = null) =
        AccountSession("token", "user", status, expireAt, used, limit)

    /** The account may start the tunnel only while active, unexpired and within its traffic limit. */
    @Test
    fun accountAccessChecks() {
        val now = 1_000L
        fun reason(account: AccountSession) = AccountAccessPolicy.blockReason(account, now)
        assertNull(AccountAccessPolicy.blockReason(null, now))
        assertNull(reason(session(expireAt = 0)))
        assertNull(reason(session(status = " active ", expireAt = 1_001)))
        assertNull(reason(session(status = null, used = 5_000, limit = 0)))
        assertNull(reason(session(used = 999, limit = 1_000)))
        assertEquals(AccountAccessBlockReason.EXPIRED, reason(session(expireAt = 1_000)))
        assertEquals(AccountAccessBlockReason.EXPIRED, reason(session(status = "expired", used = 1_000, limit = 1_000)))
        assertEquals(AccountAccessBlockReason.INACTIVE, reason(session(status = "SUSPENDED")))
        assertEquals(AccountAccessBlockReason.TRAFFIC_EXHAUSTED, reason(session(status = "", used = 1_000, limit = 1_000)))
    }

    /** Without an account the anonymous trial decides: used up by traffic or by its expiry. */
    @Test
    fun trialAccessChecks() {
        assertFalse(AccountTrafficAccessPolicy.isExhausted(null))
        assertFalse(AccountTrafficAccessPolicy.isExhausted(AccountTrafficMetadata(10, 0), 1_000))
        assertFalse(AccountTrafficAccessPolicy.isExhausted(AccountTrafficMetadata(9, 10, 1_001), 1_000))
        assertFalse(AccountTrafficAccessPolicy.isExhausted(AccountTrafficMetadata(9, 10, 0), 1_000))
        assertTrue(AccountTrafficAccessPolicy.isExhausted(AccountTrafficMetadata(10, 10), 1_000))
        assertTrue(AccountTrafficAccessPolicy.isExhausted(AccountTrafficMetadata(0, 10, 1_000), 1_000))
    }

    /** The traffic card shows gigabytes and a 0..1000 bar, no bar when unlimited, nothing without counts. */
    @Test
    fun trafficDisplay() {
        val gb = 1L shl 30
        val half = AccountTrafficDisplayMapper.from(session(used = gb / 2, limit = 10 * gb))!!
        assertEquals(50, half.progressPermille)
        assertEquals("10", half.limitGigabytes)
        assertEquals(1_000, AccountTrafficDisplayMapper.from(session(used = 20 * gb, limit = 10 * gb))!!.progressPermille)
        val unlimited = AccountTrafficDisplayMapper.from(session(used = 3 * gb, limit = 0))!!
        assertNull(unlimited.limitGigabytes)
        assertEquals("3", unlimited.usedGigabytes)
        assertNull(AccountTrafficDisplayMapper.from(session(limit = gb)))
    }
}
