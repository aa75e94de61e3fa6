/*
 * Runs one session through the store in a fixed order, because every step reads what the previous
 * one left in the shared MMKV settings. It saves a parsed login, patches it with a new expiry and
 * then with traffic figures, and clears it. It then checks that nothing brings the session back: a
 * later update, an invalid token and unreadable stored JSON all leave it empty or fail.
 */
package com.belvetec.ang.account

import com.belvetec.ang.handler.MmkvManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountSessionStoreTest {
    /** Login response -> stored session -> read back; payment and subscription refreshes update it; logout clears it. */
    @Test
    fun sessionLifecycle() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val login = AccountLoginResponseParser.parse(
            """{"response":{"access_token":"tok-1","username":" ann ","status":"expired","expireAt":1700000000000,"trafficUsedBytes":"5","trafficLimitBytes":10}}"""
        )
        AccountSessionStore.save(login)
        // Parsing trims the username, upper-cases the status and turns the millisecond expireAt
        // into seconds, so 1700000000000 becomes 1_700_000_000. The string "5" reads as the number
        // 5.
        assertEquals(AccountSession("tok-1", "ann", "EXPIRED", 1_700_000_000, 5, 10), AccountSessionStore.load())

        // A fulfilled payment's new expiry makes the account active again.
        val future = System.currentTimeMillis() / 1000 + 86_400
        AccountSessionStore.updateSubscriptionExpiry(future)
        assertEquals(login.copy(status = "ACTIVE", expireAtEpochSeconds = future), AccountSessionStore.load())
        AccountSessionStore.updateTraffic(AccountTrafficMetadata(usedBytes = 1, limitBytes = 0, expireAtEpochSeconds = 0))
        // Traffic metadata overwrites used, limit and expiry even when they are zeros, so the
        // expiry drops to 0 while the status stays ACTIVE.
        assertEquals(AccountSession("tok-1", "ann", "ACTIVE", 0, 1, 0), AccountSessionStore.load())

        AccountSessionStore.clear()
        assertNull(AccountSessionStore.load())
        AccountSessionStore.updateTraffic(AccountTrafficMetadata(1, 2))
        assertNull("no update brings a session back", AccountSessionStore.load())
        assertThrows(IllegalArgumentException::class.java) { AccountSessionStore.save(login.copy(accessToken = "a b")) }
        // Corrupt JSON written under the store's own key must load as null rather than throw.
        MmkvManager.encodeSettings("account_session_v1", "{not json")
        assertNull(AccountSessionStore.load())
    }
}
