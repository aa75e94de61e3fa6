package com.belvetec.ang.ui.location

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnConnectionLocationResolverTest {
    /** Stored servers become locations; the automatic scope and the manual variant follow the settings. */
    @Test
    fun storedLocationsFollowScopeAndVariantSettings() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val profiles = mapOf(
            "de1" to "n1 | Germany | Fast",
            "de2" to "n2 | Germany | Stream",
            "nl1" to "n1 | Netherlands | Fast",
            "grp" to "group"
        )
        profiles.forEach { (guid, remarks) ->
            val type = if (guid == "grp") EConfigType.POLICYGROUP else EConfigType.VLESS
            MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(ProfileItem(configType = type, remarks = remarks, subscriptionId = "sub")))
        }
        MmkvManager.commitServerListReplacement("sub", profiles.keys.toList(), emptySet(), null, null, null)
        MmkvManager.encodeSettings("cache_subscription_id", "sub")

        val all = VpnConnectionLocationResolver.allLocations()
        assertEquals("groups are no location", listOf("de1", "de2", "nl1"), all.map { it.guid })
        assertEquals(3, VpnConnectionLocationResolver.automaticSelectionLocations().size)
        MmkvManager.encodeSettings("pref_auto_selection_country_id", "country:GERMANY")
        assertEquals(listOf("de1", "de2"), VpnConnectionLocationResolver.automaticSelectionLocations().map { it.guid })

        // The measured faster variant replaces the selected one unless the variant is locked.
        MmkvManager.encodeServerTestDelayMillis("de1", 300L)
        MmkvManager.encodeServerTestDelayMillis("de2", 90L)
        fun preferred() = VpnConnectionLocationResolver.preferredManualLocation(
            all, all[0], MmkvManager.isManualLocationVariantLocked()
        ) { guid -> MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis }.guid
        assertEquals("de2", preferred())
        MmkvManager.encodeSettings("pref_manual_location_variant_locked", true)
        assertEquals("de1", preferred())
    }
}
