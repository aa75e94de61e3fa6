package com.belvetec.ang.ui.location

fun automaticSelectionGuids(
    locations: List<LocationProfileRef>,
    selectionId: String?
): Set<String> {
    // A null selection means no country filter, so every location is eligible.
    if (selectionId == null) return locations.map { it.guid }.toSet()
    // An unknown selection id yields an empty set, not every location.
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
    // A locked variant is kept as is. Otherwise the group's delay-based choice may replace it.
    if (variantLocked) return selectedGuid
    val group = LocationProfileGrouping.group(locations)
        .firstOrNull { candidate -> candidate.variants.any { it.guid == selectedGuid } }
        ?: return selectedGuid
    return LocationProfileGrouping.chooseVariant(group, delayMillis)?.guid ?: selectedGuid
}
