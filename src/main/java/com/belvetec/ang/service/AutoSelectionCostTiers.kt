package com.belvetec.ang.service

/** Candidates split into primary and reserve (last-resort) tiers. */
data class AutoSelectionCostTiers(
    val primary: List<String>,
    val reserve: List<String>
)
