/*
 * Checks per-app routing and the Russian sites bypass. PerAppRoutingManager migrates legacy
 * per-app keys once into a mode-based state and writes the legacy keys back on every apply. On a
 * Russian system the locale sets the defaults, RussianSitesRoutingManager keeps its stored toggle,
 * and RussianSitesRuleComposer places the preset rule and normalises domains. Each test starts
 * with MMKV initialised and any pending restart request consumed, so a later consumeRestartService
 * reflects only that test's own calls. Settings go in through MmkvManager keys and are read back
 * through load and isEnabled.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.RulesetItem
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RoutingSettingsTest {
    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        // Draining the restart flag here means a later true result comes from this test's own
        // change.
        SettingsChangeManager.consumeRestartService()
    }

    /**
     * Reads the three legacy keys that apply writes back: the per-app proxy switch, the bypass
     * switch and the package set.
     */
    private fun legacy() = Triple(
        MmkvManager.decodeSettingsBool("pref_per_app_proxy"),
        MmkvManager.decodeSettingsBool("pref_bypass_apps"),
        MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")
    )

    /** Legacy bypass settings migrate once into the mode-based state. */
    @Test
    fun legacyPerAppSettingsMigrateOnce() {
        // AngApplication's start has already run the first migration, over no legacy settings.
        MmkvManager.removeSettings("pref_per_app_routing_migrated")
        // Proxy on, bypass on and one package are the legacy form of bypassing a custom list,
        // which must map to BYPASS_SELECTED with a CUSTOM source.
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", setOf("org.example.bank"))
        PerAppRoutingManager.ensureInitialized()

        val state = PerAppRoutingManager.load()
        assertEquals(PerAppRoutingMode.BYPASS_SELECTED, state.mode)
        assertEquals(PerAppBypassSource.CUSTOM, state.bypassSource)
        assertEquals(setOf("org.example.bank"), state.customBypassPackages)
        // This migrated flag is what stops the migration from running a second time.
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_routing_migrated"))
        // The preset version is brought up to date, adding the v2 packages to the Russia list.
        assertEquals(2, MmkvManager.decodeSettingsInt("pref_per_app_russia_preset_version", 0))
        assertTrue("ru.vk.store" in state.russiaPackages)

        // After migration a changed legacy value is not migrated again.
        MmkvManager.encodeSettings("pref_bypass_apps", false)
        PerAppRoutingManager.ensureInitialized()
        assertEquals(PerAppRoutingMode.BYPASS_SELECTED, PerAppRoutingManager.load().mode)
    }

    /** Each mode writes the legacy keys CoreVpnService reads, and asks for a service restart. */
    @Test
    fun routingModesWriteTheLegacyKeys() {
        PerAppRoutingManager.ensureInitialized()
        // With no legacy settings and no Russian locale qualifier, the initial mode is ALL_VPN.
        assertEquals(PerAppRoutingMode.ALL_VPN, PerAppRoutingManager.load().mode)

        val state = PerAppRoutingManager.load()
        // The loaded state is changed locally and then handed to apply.
        state.customVpnPackages += "org.example.browser"
        state.mode = PerAppRoutingMode.VPN_ONLY_SELECTED
        PerAppRoutingManager.apply(state)
        // VPN_ONLY_SELECTED maps to proxy on and bypass off, with the custom VPN packages as the
        // set, and the apply also requests a restart.
        assertEquals(Triple(true, false, mutableSetOf("org.example.browser")), legacy())
        assertTrue(SettingsChangeManager.consumeRestartService())

        state.mode = PerAppRoutingMode.BYPASS_SELECTED
        state.bypassSource = PerAppBypassSource.RUSSIA_PRESET
        PerAppRoutingManager.apply(state)
        // With the Russia preset as the bypass source, the package set written is the preset list
        // rather than the custom bypass set.
        assertEquals(Triple(true, true, PerAppRoutingManager.RUSSIA_NO_VPN_PACKAGES.toMutableSet()), legacy())
        assertEquals(PerAppBypassSource.RUSSIA_PRESET, PerAppRoutingManager.load().bypassSource)

        state.mode = PerAppRoutingMode.ALL_VPN
        PerAppRoutingManager.apply(state)
        // ALL_VPN turns both legacy switches off; the package set is not checked.
        assertFalse(legacy().first)
        assertFalse(legacy().second)
    }

    /** A fresh Russian system starts with the Russian app preset and the Russian sites bypass. */
    @Test
    @Config(qualifiers = "ru")
    fun russianSystemGetsThePresets() {
        // With the ru qualifier and no stored state, initialising picks the Russia preset bypass
        // and also enables the Russian sites bypass.
        PerAppRoutingManager.ensureInitialized()
        val state = PerAppRoutingManager.load()
        assertEquals(PerAppRoutingMode.BYPASS_SELECTED, state.mode)
        assertEquals(PerAppBypassSource.RUSSIA_PRESET, state.bypassSource)
        assertTrue(legacy().second)

        RussianSitesRoutingManager.ensureInitialized()
        assertTrue(RussianSitesRoutingManager.isEnabled())
    }

    /** The language default applies once; a stored choice wins; only a change restarts. */
    @Test
    fun russianSitesBypassSetting() {
        // A stored choice is kept by ensureInitialized instead of the language default.
        MmkvManager.encodeSettings("pref_russian_sites_bypass", true)
        RussianSitesRoutingManager.ensureInitialized()
        assertTrue(RussianSitesRoutingManager.isEnabled())
        // Setting the value it already has requests no restart; the real change that follows does,
        // and a later ensureInitialized does not override the stored false.
        RussianSitesRoutingManager.setEnabled(true)
        assertFalse(SettingsChangeManager.consumeRestartService())
        RussianSitesRoutingManager.setEnabled(false)
        assertTrue(SettingsChangeManager.consumeRestartService())
        RussianSitesRoutingManager.ensureInitialized()
        assertFalse(RussianSitesRoutingManager.isEnabled())
    }

    /** The Russian sites rule goes right before the first catch-all rule, or last. */
    @Test
    fun russianSitesRuleInsertion() {
        // The preset is inserted before the first rule that covers every port on both networks;
        // the rules before it and the ads rule after it keep their order.
        val preset = RulesetItem(remarks = "ru", domain = listOf("domain:example.ru"), outboundTag = "direct", locked = true)
        val ads = RulesetItem(domain = listOf("geosite:ads"), outboundTag = "block")
        val udp = RulesetItem(network = "udp", outboundTag = "block")
        val catchAll = RulesetItem(port = "0-65535", network = "tcp, udp", outboundTag = "proxy")
        assertEquals(
            listOf(ads, udp, preset, catchAll, ads),
            RussianSitesRuleComposer.insertPreset(listOf(ads, udp, catchAll, ads), preset)
        )
        // With no catch-all rule, the preset is appended at the end.
        assertEquals(listOf(ads, preset), RussianSitesRuleComposer.insertPreset(listOf(ads), preset))
        // Normalising drops comment lines, trailing comments and entries with spaces, lowercases,
        // strips a trailing dot, adds the domain: prefix and keeps only the first of any
        // duplicates.
        assertEquals(
            listOf("domain:example.ru", "domain:mail.ru"),
            RussianSitesRuleComposer.normalizeDomains(sequenceOf("# list", "Example.RU.", "mail.ru # mail", "bad domain", "example.ru"))
        )
    }
}
