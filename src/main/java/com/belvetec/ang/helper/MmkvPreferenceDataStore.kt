/*
 * Stores preference values in MmkvManager's settings storage and runs notifySettingChanged with
 * the key after every write. Reads return the stored value or the given default.
 * notifySettingChanged refreshes the log level or the night mode for their own keys. It also marks
 * the service for restart and the group tab for setup on every key except the three
 * connection-trigger keys.
 */
package com.belvetec.ang.helper

import androidx.preference.PreferenceDataStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.LogUtil

/**
 * A [PreferenceDataStore] implementation that uses MMKV for storage.
 */
class MmkvPreferenceDataStore : PreferenceDataStore() {

    override fun putString(key: String, value: String?) {
        MmkvManager.encodeSettings(key, value)
        notifySettingChanged(key)
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return MmkvManager.decodeSettingsString(key, defaultValue)
    }

    override fun putInt(key: String, value: Int) {
        MmkvManager.encodeSettings(key, value)
        notifySettingChanged(key)
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return MmkvManager.decodeSettingsInt(key, defaultValue)
    }

    override fun putLong(key: String, value: Long) {
        MmkvManager.encodeSettings(key, value)
        notifySettingChanged(key)
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return MmkvManager.decodeSettingsLong(key, defaultValue)
    }

    override fun putFloat(key: String, value: Float) {
        MmkvManager.encodeSettings(key, value)
        notifySettingChanged(key)
    }

    override fun getFloat(key: String, defaultValue: Float): Float {
        return MmkvManager.decodeSettingsFloat(key, defaultValue)
    }

    override fun putBoolean(key: String, value: Boolean) {
        MmkvManager.encodeSettings(key, value)
        notifySettingChanged(key)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return MmkvManager.decodeSettingsBool(key, defaultValue)
    }

    override fun putStringSet(key: String, values: Set<String>?) {
        if (values == null) {
            // The cast selects the String? overload of encodeSettings, so a null set is written
            // the same way as a null string.
            MmkvManager.encodeSettings(key, null as String?)
        } else {
            MmkvManager.encodeSettings(key, values)
        }
        notifySettingChanged(key)
    }

    override fun getStringSet(key: String, defaultValues: Set<String>?): Set<String>? {
        // A null from decodeSettingsStringSet falls back to defaultValues, so callers get their
        // default both when the key is absent and after a null set was written.
        return MmkvManager.decodeSettingsStringSet(key) ?: defaultValues
    }

    private fun notifySettingChanged(key: String) {
        if (key == "pref_core_loglevel") {
            LogUtil.refreshLogLevel()
        }
        if (key == "pref_ui_mode_night") {
            SettingsManager.setNightMode()
        }
        // Connection-trigger settings do not require a service restart
        if (
            key != "pref_connect_on_boot" &&
            key != "pref_connect_on_app_start" &&
            key != "pref_reconnect_on_error"
        ) {
            // Every key not excluded above reaches this branch, including the log-level and
            // night-mode keys. For example, writing pref_core_loglevel both refreshes logging and
            // marks a service restart.
            SettingsChangeManager.makeRestartService()
            SettingsChangeManager.makeSetupGroupTab()
        }
    }
}
