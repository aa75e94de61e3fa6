/*
 * Keeps the per-app routing choice in the settings store in two forms. The detailed form holds the
 * mode, the bypass source and three package sets. The older form holds a per-app proxy flag, a
 * bypass flag and one package set, and is rebuilt from the same state. ensureInitialized seeds the
 * detailed keys and tops up the preset list; load runs it first and then reads the keys back.
 * apply writes the detailed keys, then the older keys, then asks for a service restart.
 */
package com.belvetec.ang.handler

import android.content.res.Resources

object PerAppRoutingManager {
    /**
     * Default preset list, used whenever no preset set is stored yet. linkedSetOf keeps the listed
     * order.
     */
    val RUSSIA_NO_VPN_PACKAGES: Set<String> = linkedSetOf(
        "ru.oneme.app",
        "com.vkontakte.android",
        "ru.ok.android",
        "com.vk.im",
        "ru.zen.android",
        "com.vk.vkvideo",
        "rtb.mobile.android",
        "ru.rutube.app",
        "ru.kinopoisk",
        "ru.yandex.music",
        "com.uma.musicvk",
        "com.wildberries.ru",
        "ru.ozon.app.android",
        "com.avito.android",
        "ru.beru.android",
        "ru.megamarket.marketplace",
        "ru.rostel",
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.alfabank.mobile.android",
        "ru.vtb24.mobilebanking.android",
        "ru.nspk.mirpay",
        "ru.ozon.fintech.finance",
        "ru.yandex.taxi",
        "ru.yandex.uber",
        "ru.yandex.yandexnavi",
        "ru.yandex.yandexmaps",
        "com.yandex.lavka",
        "ru.foodfox.client",
        "ru.dodopizza.app",
        "ru.vkusvill",
        "ru.mail.cloud",
        "ru.mail.mailapp",
        "ru.vk.store",
        "ru.megafon.mlk",
        "ru.mts.mymts",
        "ru.tele2.mytele2",
        "ru.yota.android",
        "ru.dublgis.dgismobile",
        "ru.sbcs.store",
        "ru.instamart"
    )

    /**
     * Merged once into the stored preset set. Every entry is already in RUSSIA_NO_VPN_PACKAGES, so
     * the merge only changes a stored set that lacks some of them.
     */
    private val RUSSIA_PRESET_V2_ADDITIONS = setOf(
        "ru.dodopizza.app",
        "ru.yandex.uber",
        "ru.vkusvill",
        "ru.dublgis.dgismobile",
        "ru.yandex.yandexmaps",
        "ru.vtb24.mobilebanking.android",
        "ru.vk.store",
        "ru.mts.mymts",
        "ru.beru.android",
        "ru.foodfox.client",
        "ru.megamarket.marketplace",
        "ru.mail.mailapp",
        "ru.tele2.mytele2",
        "ru.yota.android"
    )
    /**
     * Compared with the stored "pref_per_app_russia_preset_version"; raising it makes
     * updateRussiaPresetIfNeeded merge again once.
     */
    private const val RUSSIA_PRESET_VERSION = 2

    /**
     * Missing custom sets load as empty, and a missing preset set loads as the defaults. A missing
     * or unknown mode loads as ALL_VPN through fromStored. Each set is a fresh copy, so editing it
     * changes nothing stored until apply.
     */
    fun load(): PerAppRoutingState {
        ensureInitialized()
        return PerAppRoutingState(
            mode = PerAppRoutingMode.fromStored(MmkvManager.decodeSettingsString("pref_per_app_routing_mode")),
            bypassSource = PerAppBypassSource.fromStored(MmkvManager.decodeSettingsString("pref_per_app_bypass_source")),
            customBypassPackages = MmkvManager.decodeSettingsStringSet("pref_per_app_custom_bypass_set")
                ?.toMutableSet()
                ?: mutableSetOf(),
            customVpnPackages = MmkvManager.decodeSettingsStringSet("pref_per_app_custom_vpn_set")
                ?.toMutableSet()
                ?: mutableSetOf(),
            russiaPackages = MmkvManager.decodeSettingsStringSet("pref_per_app_russia_set")
                ?.toMutableSet()
                ?: RUSSIA_NO_VPN_PACKAGES.toMutableSet()
        )
    }

    /**
     * The detailed keys are written first; the older keys are then derived from the same state
     * through activePackages.
     */
    fun apply(state: PerAppRoutingState) {
        persistFriendlyState(state)
        persistLegacyState(state)
        SettingsChangeManager.makeRestartService()
    }

    /**
     * Nothing is written when the store is migrated and the older keys exist. Only the preset
     * merge at the end still runs.
     */
    fun ensureInitialized() {
        val hasLegacySettings = hasLegacyRoutingSettings()
        val migrated = MmkvManager.decodeSettingsBool("pref_per_app_routing_migrated", false)
        if (!migrated || !hasLegacySettings) {
            // This branch means migrated, but all three older keys are gone. On a Russian-language
            // system it rewrites the preset in both forms, replacing the stored mode and source.
            // On any other language it writes nothing.
            if (migrated && isSystemLanguageRussian()) {
                russianDefaultState().also { russianState ->
                    persistFriendlyState(russianState)
                    persistLegacyState(russianState)
                }
            } else if (!migrated) {
                // First run: Russian preset on a fresh Russian system, otherwise carry over the legacy settings
                val initialState = if (!hasLegacySettings && isSystemLanguageRussian()) {
                    russianDefaultState()
                } else {
                    stateFromLegacySettings(hasLegacySettings)
                }
                persistFriendlyState(initialState)
                persistLegacyState(initialState)
                // The flag is written after both writes. If the process stops before it, the next
                // call repeats first run, but it now finds the older keys and rebuilds from them.
                MmkvManager.encodeSettings("pref_per_app_routing_migrated", true)
            }
        }
        // Runs on every call, so a state seeded just above is also topped up on first run.
        updateRussiaPresetIfNeeded()
    }

    /**
     * Merges the additions into the stored preset set, or into the defaults if none is stored.
     * addAll on a set ignores duplicates, so a repeated run changes nothing. The version is
     * written last.
     */
    private fun updateRussiaPresetIfNeeded() {
        if (MmkvManager.decodeSettingsInt("pref_per_app_russia_preset_version", 0) >= RUSSIA_PRESET_VERSION) {
            return
        }
        val packages = MmkvManager.decodeSettingsStringSet("pref_per_app_russia_set")
            ?.toMutableSet()
            ?: RUSSIA_NO_VPN_PACKAGES.toMutableSet()
        packages.addAll(RUSSIA_PRESET_V2_ADDITIONS)
        MmkvManager.encodeSettings("pref_per_app_russia_set", packages)

        val mode = PerAppRoutingMode.fromStored(MmkvManager.decodeSettingsString("pref_per_app_routing_mode"))
        val source = PerAppBypassSource.fromStored(MmkvManager.decodeSettingsString("pref_per_app_bypass_source"))
        // The older package key is overwritten only when the preset is the active list; in other
        // modes it holds a different set and is left alone.
        if (mode == PerAppRoutingMode.BYPASS_SELECTED && source == PerAppBypassSource.RUSSIA_PRESET) {
            MmkvManager.encodeSettings("pref_per_app_proxy_set", packages)
        }
        MmkvManager.encodeSettings("pref_per_app_russia_preset_version", RUSSIA_PRESET_VERSION)
    }

    /**
     * Mapping: ALL_VPN gives proxy off, bypass off and an empty set. BYPASS_SELECTED gives proxy
     * on, bypass on and the custom or preset set. VPN_ONLY_SELECTED gives proxy on, bypass off and
     * the custom VPN set.
     */
    private fun persistLegacyState(state: PerAppRoutingState) {
        val perAppProxyEnabled = state.mode != PerAppRoutingMode.ALL_VPN
        val bypassApps = state.mode == PerAppRoutingMode.BYPASS_SELECTED
        // activePackages can return the state's own set, so it is copied before storing.
        val legacyPackages = state.activePackages().toMutableSet()

        MmkvManager.encodeSettings("pref_per_app_proxy", perAppProxyEnabled)
        MmkvManager.encodeSettings("pref_bypass_apps", bypassApps)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", legacyPackages)
    }

    /**
     * Reverses persistLegacyState. The stored packages go to the bypass list if the bypass flag is
     * set, and to the VPN list otherwise, even when the mode becomes ALL_VPN. Example: proxy off,
     * bypass on, set {a} gives ALL_VPN with custom bypass {a}.
     */
    private fun stateFromLegacySettings(hasLegacySettings: Boolean): PerAppRoutingState {
        val legacyProxy = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
        val legacyBypass = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        // Without any older key the flags read as false, so the result is ALL_VPN with empty sets.
        val legacyPackages = if (hasLegacySettings) {
            MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.toMutableSet() ?: mutableSetOf()
        } else {
            mutableSetOf()
        }

        val mode = when {
            !legacyProxy -> PerAppRoutingMode.ALL_VPN
            legacyBypass -> PerAppRoutingMode.BYPASS_SELECTED
            else -> PerAppRoutingMode.VPN_ONLY_SELECTED
        }

        return PerAppRoutingState(
            mode = mode,
            bypassSource = PerAppBypassSource.CUSTOM,
            customBypassPackages = if (legacyBypass) legacyPackages.toMutableSet() else mutableSetOf(),
            customVpnPackages = if (legacyBypass) mutableSetOf() else legacyPackages.toMutableSet(),
            russiaPackages = RUSSIA_NO_VPN_PACKAGES.toMutableSet()
        )
    }

    private fun russianDefaultState(): PerAppRoutingState {
        return PerAppRoutingState(
            mode = PerAppRoutingMode.BYPASS_SELECTED,
            bypassSource = PerAppBypassSource.RUSSIA_PRESET,
            customBypassPackages = mutableSetOf(),
            customVpnPackages = mutableSetOf(),
            russiaPackages = RUSSIA_NO_VPN_PACKAGES.toMutableSet()
        )
    }

    /**
     * Any one of the three older keys counts as existing settings.
     */
    private fun hasLegacyRoutingSettings(): Boolean {
        return MmkvManager.containsSettingsKey("pref_per_app_proxy") ||
            MmkvManager.containsSettingsKey("pref_bypass_apps") ||
            MmkvManager.containsSettingsKey("pref_per_app_proxy_set")
    }

    /**
     * Reads the first locale of the system configuration, not the app's own configuration.
     */
    private fun isSystemLanguageRussian(): Boolean {
        return Resources.getSystem().configuration.locales[0].language.equals("ru", ignoreCase = true)
    }

    /**
     * Stores enum names, which fromStored matches back exactly. Sets are stored as copies.
     */
    private fun persistFriendlyState(state: PerAppRoutingState) {
        MmkvManager.encodeSettings("pref_per_app_routing_mode", state.mode.name)
        MmkvManager.encodeSettings("pref_per_app_bypass_source", state.bypassSource.name)
        MmkvManager.encodeSettings("pref_per_app_custom_bypass_set", state.customBypassPackages.toMutableSet())
        MmkvManager.encodeSettings("pref_per_app_custom_vpn_set", state.customVpnPackages.toMutableSet())
        MmkvManager.encodeSettings("pref_per_app_russia_set", state.russiaPackages.toMutableSet())
    }
}
