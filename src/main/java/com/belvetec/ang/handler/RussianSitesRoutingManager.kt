/*
 * Keeps a stored on/off setting for a direct-routing preset and, when it is on, adds that preset
 * to the user's routing rules. The preset's domains come from a bundled asset that is read once
 * and then cached for the whole process. Call ensureInitialized before relying on isEnabled,
 * because until then the stored value may never have been written. setEnabled requests a service
 * restart only when the value really changes.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.res.Resources
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.util.LogUtil

object RussianSitesRoutingManager {
    private const val ASSET_NAME = "russia_direct_domains"
    private const val RULE_REMARKS = "Russian sites whitelist without VPN"

    @Volatile private var cachedDomains: List<String>? = null

    // Decides the initial bypass setting once, based on the system language and any stored value.
    fun ensureInitialized() {
        // The marker key makes this decision one-time, so a later change of system language never
        // overrides the stored value.
        if (MmkvManager.decodeSettingsBool("pref_russian_sites_bypass_initialized_v1", false)) return

        val hasExplicitValue = MmkvManager.containsSettingsKey("pref_russian_sites_bypass")
        val currentValue = MmkvManager.decodeSettingsBool("pref_russian_sites_bypass", false)
        // Uses the first preferred system locale, not any app-level locale.
        val systemLanguage = Resources.getSystem().configuration.locales[0].language
        val enabled = RoutingDefaults.russianSitesEnabled(
            systemLanguage = systemLanguage,
            hasStoredChoice = hasExplicitValue,
            storedChoice = currentValue
        )

        MmkvManager.encodeSettings("pref_russian_sites_bypass", enabled)
        MmkvManager.encodeSettings("pref_russian_sites_bypass_initialized_v1", true)
    }

    fun isEnabled(): Boolean {
        return MmkvManager.decodeSettingsBool("pref_russian_sites_bypass", false)
    }

    fun setEnabled(enabled: Boolean) {
        // Returning early avoids a needless service restart when the value is unchanged.
        if (enabled == isEnabled()) return
        MmkvManager.encodeSettings("pref_russian_sites_bypass", enabled)
        SettingsChangeManager.makeRestartService()
    }

    fun domainCount(context: Context): Int = domains(context).size

    fun composeRuntimeRules(context: Context, userRules: List<RulesetItem>): List<RulesetItem> {
        if (!isEnabled()) return userRules
        // If no domains could be loaded, the user rules are returned unchanged.
        val preset = buildRule(context) ?: return userRules
        return RussianSitesRuleComposer.insertPreset(userRules, preset)
    }

    fun buildRule(context: Context): RulesetItem? {
        val domains = domains(context)
        if (domains.isEmpty()) return null
        return RulesetItem(
            remarks = RULE_REMARKS,
            domain = domains,
            outboundTag = "direct",
            enabled = true,
            locked = true
        )
    }

    private fun domains(context: Context): List<String> {
        // Fast path without the lock, relying on the volatile field to see a list that another
        // thread has already published.
        cachedDomains?.let { return it }
        return synchronized(this) {
            // Re-checked inside the lock so that only one thread reads the asset.
            cachedDomains ?: loadDomains(context.applicationContext).also { cachedDomains = it }
        }
    }

    private fun loadDomains(context: Context): List<String> {
        return try {
            context.assets.open(ASSET_NAME)
                .bufferedReader()
                .useLines(RussianSitesRuleComposer::normalizeDomains)
                .also { domains ->
                    if (domains.isEmpty()) LogUtil.e("com.fluffytunnel.android", "Russian sites asset is empty")
                }
        } catch (e: Exception) {
            LogUtil.e("com.fluffytunnel.android", "Failed to load Russian sites asset", e)
            // This empty list is still cached by domains, so a failed load is not retried for the
            // rest of the process.
            emptyList()
        }
    }
}
