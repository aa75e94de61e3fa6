/*
 * Builds the list of server locations from MMKV storage and narrows it either for automatic
 * selection or for a preferred manual variant. allLocations decodes the servers of the cached
 * subscription, drops group-type profiles and falls back to every stored server. The other two
 * entry points reduce each location to a guid-and-remarks reference and pass it to the top-level
 * functions, which work through LocationProfileGrouping. The resulting guids are then mapped back
 * onto the original ServersCache entries.
 */
package com.belvetec.ang.ui.location

import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.extension.isGroupType
import com.belvetec.ang.handler.MmkvManager

object VpnConnectionLocationResolver {
    fun allLocations(
        subscriptionId: String = MmkvManager.decodeSettingsString("cache_subscription_id", "").orEmpty()
    ): List<ServersCache> {
        val subscriptionServerGuids = subscriptionId
            .takeIf { it.isNotBlank() }
            ?.let { MmkvManager.decodeServerList(it) }
        // A blank subscription id, or one whose servers decode to no non-group profile, falls back
        // to the full server list; a subscription holding only group profiles takes this fallback.
        return subscriptionServerGuids
            ?.let(::decodeRegularLocations)
            ?.takeIf { it.isNotEmpty() }
            ?: decodeRegularLocations(MmkvManager.decodeAllServerList())
    }

    private fun decodeRegularLocations(serverGuids: List<String>): List<ServersCache> {
        // Duplicate guids are dropped before decoding, and a guid with no stored config is skipped
        // rather than failing.
        return serverGuids
            .distinct()
            .mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it) }
            }
            .filterNot { isGroupType(it.profile.configType) }
    }

    fun automaticSelectionLocations(
        locations: List<ServersCache> = allLocations(),
        selectionId: String? = MmkvManager.getAutomaticSelectionCountryId()
    ): List<ServersCache> {
        val guids = automaticSelectionGuids(
            locations.map { LocationProfileRef(it.guid, it.profile.remarks) },
            selectionId
        )
        return locations.filter { it.guid in guids }
    }

    fun preferredManualLocation(
        locations: List<ServersCache>,
        selectedLocation: ServersCache,
        variantLocked: Boolean,
        delayMillis: (String) -> Long?
    ): ServersCache {
        val guid = preferredManualGuid(
            locations.map { LocationProfileRef(it.guid, it.profile.remarks) },
            selectedLocation.guid,
            variantLocked,
            delayMillis
        )
        // If the chosen guid is missing from locations, the caller's selection is returned
        // unchanged.
        return locations.firstOrNull { it.guid == guid } ?: selectedLocation
    }
}

fun automaticSelectionGuids(
    locations: List<LocationProfileRef>,
    selectionId: String?
): Set<String> {
    // A null selection id means no country restriction, so every location qualifies.
    if (selectionId == null) return locations.map { it.guid }.toSet()
    // An id that matches no group yields an empty set, so automaticSelectionLocations then returns
    // an empty list.
    return LocationProfileGrouping.group(locations)
        .firstOrNull { it.selectionId == selectionId }
        ?.variants
        ?.mapTo(linkedSetOf()) { it.guid }
        .orEmpty()
}

fun preferredManualGuid(
    locations: List<LocationProfileRef>,
    selectedGuid: String,
    variantLocked: Boolean,
    delayMillis: (String) -> Long?
): String {
    if (variantLocked) return selectedGuid
    val group = LocationProfileGrouping.group(locations)
        .firstOrNull { candidate -> candidate.variants.any { it.guid == selectedGuid } }
        ?: return selectedGuid
    // The delay lookup is handed to chooseVariant, and a null choice keeps the current selection.
    return LocationProfileGrouping.chooseVariant(group, delayMillis)?.guid ?: selectedGuid
}
