/*
 * Checks that SettingsManager.initApp creates one managed subscription on first start, and that a
 * second initApp keeps the user's edit of its URL instead of restoring it. After the edit, the
 * subscription is no longer treated as app-managed for that URL, and its endpoint candidates are
 * only the user's URL.
 */
package com.belvetec.ang.handler

import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    /** A user's edit of the managed subscription is kept on the next start, which then no longer manages it. */
    @Test
    fun managedSubscriptionEditedByTheUser() {
        val app = RuntimeEnvironment.getApplication()
        MMKV.initialize(app)
        SettingsManager.initApp(app)
        // single() also asserts that the first start created exactly one subscription.
        val managed = MmkvManager.decodeSubscriptions().single()
        val edited = managed.subscription.copy(url = "https://sub.example/u")
        MmkvManager.encodeSubscription(managed.guid, edited)
        SettingsManager.initApp(app)
        assertEquals(edited, MmkvManager.decodeSubscription(managed.guid))
        assertFalse(SettingsManager.isAppManagedSubscription(managed.guid, edited.url))
        assertEquals(listOf(edited.url), SettingsManager.getSubscriptionEndpointCandidates(managed.guid, edited.url))
    }
}
