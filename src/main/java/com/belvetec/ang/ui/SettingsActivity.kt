/*
 * Hosts one preference fragment built from R.xml.pref_settings inside a container created in code.
 * Turning on connect-on-boot may open the MIUI autostart screen, and on each resume the option's
 * summary shows the autostart status read from MiuiAutostartSettings.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.widget.FrameLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.belvetec.ang.R
import com.belvetec.ang.helper.MmkvPreferenceDataStore

/** The app's settings, stored in the settings store through [MmkvPreferenceDataStore]. */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container gets its id here so the fragment transaction below can place the fragment
        // in it.
        setContentViewWithToolbar(FrameLayout(this).apply { id = R.id.settings_container }, true, getString(R.string.settings_title))
        // Added only on a first create; after recreation the fragment manager restores the
        // existing fragment, so adding again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before the preferences are made, so each reads its value from the settings store.
            preferenceManager.preferenceDataStore = MmkvPreferenceDataStore()
            setPreferencesFromResource(R.xml.pref_settings, rootKey)
            findPreference<Preference>("pref_connect_on_boot")?.setOnPreferenceChangeListener { _, enabled ->
                // On MIUI an app may not start at boot until autostart is allowed, so its screen opens.
                if (enabled == true && MiuiAutostartSettings.readStatus(requireContext()) == MiuiAutostartSettings.Status.DISABLED) {
                    // A failure to open that screen is swallowed, so the setting still changes.
                    runCatching { startActivity(MiuiAutostartSettings.intent()) }
                }
                // Returning true lets the new value be stored in every case, whether or not the
                // autostart screen opened.
                true
            }
        }

        override fun onResume() {
            super.onResume()
            // Back from the MIUI autostart screen, its status may have changed.
            val status = MiuiAutostartSettings.readStatus(requireContext()) ?: return
            findPreference<Preference>("pref_connect_on_boot")?.summary = getString(
                when (status) {
                    MiuiAutostartSettings.Status.ENABLED -> R.string.settings_miui_autostart_enabled
                    MiuiAutostartSettings.Status.DISABLED -> R.string.settings_miui_autostart_disabled
                    MiuiAutostartSettings.Status.UNKNOWN -> R.string.settings_miui_autostart_unknown
                }
            )
        }
    }
}
