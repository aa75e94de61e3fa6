/*
 * Makes routing-default decisions without touching storage.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.RulesetItem

object RoutingDefaults {
    fun shouldClearLegacyDefault(
        existingRules: List<RulesetItem>?,
        legacyDefaultRules: List<RulesetItem>?
    ): Boolean {
        // Empty or null existing rules are always cleared, before legacy defaults are checked.
        if (existingRules.isNullOrEmpty()) {
            return true
        }
        if (legacyDefaultRules.isNullOrEmpty()) {
            return false
        }
        // List equality compares the items in order, using RulesetItem equality.
        return existingRules == legacyDefaultRules
    }

    fun russianSitesEnabled(systemLanguage: String, hasStoredChoice: Boolean, storedChoice: Boolean): Boolean {
        // A stored choice wins over the language; otherwise only "ru", in any case, enables it.
        if (hasStoredChoice) {
            return storedChoice
        }
        return systemLanguage.equals("ru", ignoreCase = true)
    }
}
