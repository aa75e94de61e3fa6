package com.belvetec.ang.service

import java.security.MessageDigest

object AutoSelectionCachePolicy {
    /** Version of the profile-set identity. */
    private const val FINGERPRINT_VERSION = "v7"

    /**
     * Builds a deterministic SHA-256 fingerprint for the candidate profile identifiers.
     *
     * An optional discriminator is mixed into the hashed input.
     */
    fun fingerprint(guids: List<String>, discriminator: String = ""): String {
        // Blank ids, duplicates and order are ignored, so ["b","a","a"] and ["a","b"] hash the
        // same.
        val stableSet = guids
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .joinToString(separator = "\n")
        // Changing the version or the trimmed, uppercased discriminator changes every fingerprint
        // and invalidates all saved entries.
        val canonical = "$FINGERPRINT_VERSION\n${discriminator.trim().uppercase()}\n$stableSet"
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        // Lowercase hex, always 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * A cached winner may lead the fastest selection while it is still a candidate and was measured
     * with a transfer, not only found available.
     */
    fun canTrust(guids: List<String>, entry: AutoSelectionCacheEntry?): Boolean =
        entry != null && !entry.availabilityOnly && entry.guid in guids

    /** Returns the entry only when it can be safely replayed for the current candidate set. */
    fun usableEntry(
        entry: AutoSelectionCacheEntry?,
        guids: List<String>,
        nowEpochMillis: Long,
        ttlMillis: Long,
        fingerprintDiscriminator: String = ""
    ): AutoSelectionCacheEntry? =
        entry?.takeIf {
            // A non-positive TTL disables replay. An entry dated in the future is rejected, since
            // its age must fall in 0..ttl. Availability-only entries need no transfer figures.
            ttlMillis > 0L &&
                it.guid in guids &&
                (nowEpochMillis - it.savedAtEpochMillis) in 0..ttlMillis &&
                it.candidateFingerprint == fingerprint(guids, fingerprintDiscriminator) &&
                it.medianLatencyMillis > 0L &&
                (
                    it.availabilityOnly ||
                        (it.transferDurationMillis > 0L && it.transferBytes > 0)
                    )
        }

    /**
     * Checks that the current median latency and transfer rate are still within the bounds
     * of the saved entry.
     */
    fun qualityStillAcceptable(
        entry: AutoSelectionCacheEntry,
        successfulLatencySamples: List<Long>,
        currentTransferDurationMillis: Long?,
        currentTransferBytes: Int
    ): Boolean {
        // At least two positive samples are needed. Zero or negative samples are dropped before
        // the second check.
        if (successfulLatencySamples.size < 2) return false

        val currentLatency = successfulLatencySamples
            .filter { it > 0L }
            .sorted()
            .let { samples ->
                if (samples.size < 2) return false
                if (samples.size % 2 == 1) {
                    samples[samples.size / 2]
                } else {
                    val upper = samples.size / 2
                    // This is lower plus half the gap, floored. For example, 100 and 151 give 125.
                    samples[upper - 1] + (samples[upper] - samples[upper - 1]) / 2
                }
            }

        if (currentTransferDurationMillis == null ||
            currentTransferDurationMillis <= 0L ||
            entry.transferDurationMillis <= 0L ||
            currentTransferBytes <= 0 ||
            entry.transferBytes <= 0
        ) {
            return false
        }

        // For example, a saved 300 ms gives a 1,200 ms ceiling, and a saved 500 ms gives 1,500 ms.
        val latencyCeiling = maxOf(entry.medianLatencyMillis * 3L, 1_200L)
        // Current rate must be at least a third of the saved rate (cross-multiplied)
        val currentThroughput = currentTransferBytes * entry.transferDurationMillis * 3L
        val savedThroughput = entry.transferBytes * currentTransferDurationMillis
        return currentLatency <= latencyCeiling && currentThroughput >= savedThroughput
    }
}
