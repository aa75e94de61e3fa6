/*
 * Checks that MmkvPreferenceDataStore writes values into the settings store that MmkvManager reads
 * back, asks for a service restart for some keys and not for others, and applies the night-mode
 * setting to AppCompatDelegate at once. MMKV has to be initialized before the store is built. The
 * restart flag is consumed first, so a request left over from earlier work cannot decide the
 * checks.
 */
package com.belvetec.ang.helper

import androidx.appcompat.app.AppCompatDelegate
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MmkvPreferenceDataStoreTest {
    /** Values land in the settings store; every change but the connection triggers restarts. */
    @Test
    fun preferencesAreStoredWithTheirSideEffects() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val store = MmkvPreferenceDataStore()
        SettingsChangeManager.consumeRestartService()

        store.putBoolean("pref_connect_on_boot", true)
        assertTrue(MmkvManager.decodeSettingsBool("pref_connect_on_boot"))
        // Consuming the flag also clears it, so each check sees only the put just before it.
        assertFalse(SettingsChangeManager.consumeRestartService())

        store.putString("pref_vpn_mtu", "1400")
        assertTrue(SettingsChangeManager.consumeRestartService())
        assertEquals("1400", store.getString("pref_vpn_mtu", null))

        // The mode changes on the put itself, with no separate apply step in between.
        store.putString("pref_ui_mode_night", "2")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        store.putString("pref_ui_mode_night", "0")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}
