package com.belvetec.ang.handler

import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    /** The app adds its managed subscription once; it is fetched from the gateway, then its mirrors. */
    @Test
    fun managedSubscription() {
        val app = RuntimeEnvironment.getApplication()
        MMKV.initialize(app)
        SettingsManager.initApp(app)
        val managed = MmkvManager.decodeSubscriptions().single()
        assertEquals("bundled_fluffy_tunnel", managed.guid)
        assertTrue(managed.subscription.enabled && managed.subscription.autoUpdate)
        assertEquals(180L, managed.subscription.updateInterval)
        assertTrue(SettingsManager.isAppManagedSubscription(managed.guid, managed.subscription.url))
        assertEquals(
            listOf(
                "https://gateway.example/",
                "https://mirror-one.example/",
                "https://mirror-two.example/",
                "https://cdn.gateway.example/"
            ),
            SettingsManager.getSubscriptionEndpointCandidates(managed.guid, managed.subscription.url)
        )

        // A user's edit is kept on the next start, and the subscription is then no longer managed.
        val edited = managed.subscription.copy(url = "https://sub.example/u")
        MmkvManager.encodeSubscription(managed.guid, edited)
        SettingsManager.initApp(app)
        assertEquals(edited, MmkvManager.decodeSubscription(managed.guid))
        assertFalse(SettingsManager.isAppManagedSubscription(managed.guid, edited.url))
        assertEquals(listOf(edited.url), SettingsManager.getSubscriptionEndpointCandidates(managed.guid, edited.url))
    }
}
