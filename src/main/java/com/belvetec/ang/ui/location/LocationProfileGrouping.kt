/*
 * Buckets location profiles by the selection id parsed from their remarks, then picks or
 * summarizes variants within one group. group drops duplicate guids and keeps groups in first-seen
 * order, and each unparsed profile forms its own group. chooseVariant and aggregatePing take one
 * resulting group plus per-guid delay or ping state from the caller.
 */
package com.belvetec.ang.ui.location

import com.belvetec.ang.core.LocationSelectionScope

object LocationProfileGrouping {
    fun group(profiles: List<LocationProfileRef>): List<LocationGroup> {
        data class PendingVariant(
            val guid: String,
            val rawRemarks: String,
            val nodeId: String?,
            val variantName: String?
        )

        data class MutableGroup(
            val selectionId: String,
            val displayName: String,
            val structured: Boolean,
            val variants: MutableList<PendingVariant> = mutableListOf()
        )

        val groups = linkedMapOf<String, MutableGroup>()
        val seen = linkedSetOf<String>()
        // Keeps the first profile for each guid, because seen.add returns false for any later
        // duplicate.
        val uniqueProfiles = profiles.filter { seen.add(it.guid) }

        uniqueProfiles.forEach { profile ->
            val parsed = LocationSelectionScope.parse(profile.remarks)
            // Parsed profiles share one group per country selection id, and unparsed ones fall
            // back to a per-guid key, so each stays alone.
            val selectionId = parsed?.let { LocationSelectionScope.countrySelectionId(it.displayName) }
                ?: "profile:${profile.guid}"
            // The display name and structured flag come from the first profile mapped to this key,
            // and later profiles only add variants.
            val group = groups.getOrPut(selectionId) {
                MutableGroup(
                    selectionId = selectionId,
                    displayName = parsed?.displayName ?: profile.remarks.trim(),
                    structured = parsed != null
                )
            }
            group.variants += PendingVariant(
                guid = profile.guid,
                rawRemarks = profile.remarks,
                nodeId = parsed?.nodeId,
                variantName = parsed?.variantName
            )
        }

        return groups.values.map { group ->
            val nodeIds = group.variants.mapNotNull { it.nodeId }.distinct()
            // Counts distinct non-null node ids; for example, nodes a, a and b give 2, so labels
            // get the node prefix.
            val multiNode = nodeIds.size > 1
            val variants = group.variants.map { variant ->
                // Prefix the node id only when the group spans several nodes
                val label = when {
                    // A variant without a parsed variant name gets no label, even in a multi-node
                    // group.
                    variant.variantName == null -> null
                    multiNode -> "${variant.nodeId} · ${variant.variantName}"
                    else -> variant.variantName
                }
                LocationVariant(
                    guid = variant.guid,
                    rawRemarks = variant.rawRemarks,
                    label = label,
                    nodeId = variant.nodeId
                )
            }
            LocationGroup(
                selectionId = group.selectionId,
                displayName = group.displayName,
                variants = variants,
                structured = group.structured
            )
        }
    }

    fun chooseVariant(
        group: LocationGroup,
        delayMillis: (String) -> Long?
    ): LocationVariant? {
        return group.variants
            .mapNotNull { variant ->
                val delay = delayMillis(variant.guid)
                // Skips missing, zero or negative delays and picks the lowest remaining one;
                // otherwise it falls back to the first variant, or null for an empty group.
                if (delay == null || delay <= 0L) null else variant to delay
            }
            .minByOrNull { it.second }
            ?.first
            ?: group.variants.firstOrNull()
    }

    fun aggregatePing(
        group: LocationGroup,
        states: Map<String, LocationPingSession.State>
    ): LocationPingSession.State {
        // Variants with no entry in states are ignored.
        val variantStates = group.variants.mapNotNull { states[it.guid] }
        val measured = variantStates
            .filter { it.status == LocationPingSession.Status.AVAILABLE }
            .mapNotNull { it.delayMillis }
        // The best delay among AVAILABLE variants wins; for example, 80 and 120 give 80.
        measured.minOrNull()?.let { delay ->
            return LocationPingSession.State(LocationPingSession.Status.AVAILABLE, delay)
        }
        // Otherwise any variant still measuring keeps the group MEASURING, and no usable state
        // yields UNAVAILABLE.
        return if (variantStates.any { it.status == LocationPingSession.Status.MEASURING }) {
            LocationPingSession.State(LocationPingSession.Status.MEASURING)
        } else {
            LocationPingSession.State(LocationPingSession.Status.UNAVAILABLE)
        }
    }
}
