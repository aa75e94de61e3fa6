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
        assertFalse(AccountCredentialRules.isValidAccessToken("two words"))
        assertFalse(AccountCredentialRules.isValidAccessToken("line\nbreak"))
        assertFalse(AccountCredentialRules.isValidAccessToken("тoken"))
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
}
