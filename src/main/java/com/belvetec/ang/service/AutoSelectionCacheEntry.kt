package com.belvetec.ang.service

/**
 * Cached result of an automatic selection: the chosen profile identifier, when it was saved,
 * the candidate-set fingerprint and the measured latency and transfer figures.
 */
data class AutoSelectionCacheEntry(
    val guid: String,
    val savedAtEpochMillis: Long,
    val candidateFingerprint: String,
    val medianLatencyMillis: Long,
    val transferDurationMillis: Long,
    val transferBytes: Int = 0,
    val availabilityOnly: Boolean = false
)
