package com.belvetec.ang.core

object VpnNotificationTitleFormatter {
    /**
     * Builds the title from the parsed location name, or the automatic country name,
     * prefixed with the auto label when the server is chosen automatically without a country.
     */
    fun format(
        remarks: String?,
        automaticServerSelection: Boolean,
        automaticCountrySelectionId: String?,
        automaticCountryName: String?,
        autoLabel: String,
        fallbackTitle: String,
    ): String {
        // A blank or whitespace-only country id counts as absent, so the auto prefix can still
        // show.
        val countrySelectionId = automaticCountrySelectionId?.trim()?.takeIf { it.isNotEmpty() }
        val shouldShowAutoPrefix = automaticServerSelection && countrySelectionId == null
        val displayName = remarks
            ?.let(LocationSelectionScope::parse)
            ?.displayName
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // The automatic country name is used only with automatic selection and a non-blank country
        // id.
        val automaticCountry = automaticCountryName
            ?.trim()
            ?.takeIf { automaticServerSelection && countrySelectionId != null && it.isNotEmpty() }

        // The parsed display name takes precedence over the automatic country name.
        val baseTitle = displayName ?: automaticCountry
        return when {
            // For example, "Auto" and "Paris" give "Auto - Paris".
            baseTitle != null && shouldShowAutoPrefix -> "$autoLabel - $baseTitle"
            baseTitle != null -> baseTitle
            shouldShowAutoPrefix -> autoLabel
            else -> fallbackTitle
        }
    }
}
