/*
 * Parses 'node id | display name | category' remarks and derives a normalized country selection id
 * from the display name, which filterCandidates uses to keep matching guids.
 */
package com.belvetec.ang.core

import java.util.Locale

object LocationSelectionScope {
    /**
     * Node ids are 2 to 32 characters: a letter or digit, then letters, digits, underscores or
     * hyphens.
     */
    private val nodeIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{1,31}$")
    private val whitespacePattern = Regex("\\s+")

    fun parse(remarks: String): StructuredLocationName? {
        val parts = remarks.split('|').map(String::trim)
        if (parts.size != 3) return null
        val (nodeId, displayName, category) = parts
        if (!nodeIdPattern.matches(nodeId) ||
            displayName.isBlank() ||
            displayName.length > 80 ||
            category.isBlank() ||
            category.length > 40
        ) return null
        return StructuredLocationName(
            nodeId.uppercase(Locale.ROOT),
            displayName,
            category
        )
    }

    fun countrySelectionId(displayName: String): String =
        "country:${displayName.trim().replace(whitespacePattern, " ").uppercase(Locale.ROOT)}"

    fun selectionIdForRemarks(remarks: String): String? =
        parse(remarks)?.let { countrySelectionId(it.displayName) }

    fun filterCandidates(
        guids: List<String>,
        countrySelectionId: String?,
        remarks: (String) -> String?
    ): List<String> {
        // A null or blank id keeps every guid; unparsable remarks never match otherwise.
        if (countrySelectionId.isNullOrBlank()) return guids
        return guids.filter { guid ->
            remarks(guid)?.let(::selectionIdForRemarks) == countrySelectionId
        }
    }
}
