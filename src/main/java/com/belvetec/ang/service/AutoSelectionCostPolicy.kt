package com.belvetec.ang.service

/**
 * The discriminator for last-resort ids "b","a" is "last=a,b". With none it is "last=".
 */
object AutoSelectionCostPolicy {
    /**
     * Splits non-blank, distinct candidates into primary and last-resort tiers.
     */
    fun partition(candidates: List<String>, isLastResort: (String) -> Boolean): AutoSelectionCostTiers {
        // Input order is kept, and the first occurrence of a duplicate wins.
        val distinct = candidates.filter { it.isNotBlank() }.distinct()
        // The same predicate decides both lists, so each id lands in exactly one tier.
        return AutoSelectionCostTiers(
            primary = distinct.filterNot(isLastResort),
            reserve = distinct.filter(isLastResort)
        )
    }

    /**
     * A profile may be preferred if it is primary, or if it is reserve and there is no primary.
     */
    fun canPrefer(guid: String, tiers: AutoSelectionCostTiers): Boolean =
        guid in tiers.primary || (tiers.primary.isEmpty() && guid in tiers.reserve)

    /**
     * Builds an order-independent description of the last-resort candidates.
     */
    fun fingerprintDiscriminator(candidates: List<String>, isLastResort: (String) -> Boolean): String =
        candidates
            .filter { it.isNotBlank() }
            .distinct()
            .filter(isLastResort)
            .sorted()
            .joinToString(separator = ",", prefix = "last=")
}
