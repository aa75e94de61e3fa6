package com.belvetec.ang.service

import java.util.concurrent.TimeUnit

/**
 * Rolling per-profile download-speed history.
 *
 * Several samples are kept per profile and scored by their rolling median, so a single lucky
 * spike doesn't dominate the ranking. [fast] returns every profile whose [score] reaches a
 * share of the best one.
 *
 * Persistence ([parse] / [serialize]) is the caller's concern; everything here is pure and
 * JVM-testable. Not thread-safe — wrap in a lock when shared across threads.
 */
class SpeedHistory(
    private val samplesPerProfile: Int = DEFAULT_SAMPLES,
    private val maxProfiles: Int = DEFAULT_MAX_PROFILES
) {

    private data class Sample(val bytesPerSecond: Long, val atEpochMillis: Long)

    init {
        require(samplesPerProfile > 0 && maxProfiles > 0)
    }

    private val speeds = LinkedHashMap<String, ArrayDeque<Sample>>()

    /** Record one measured download speed. Negative speeds are clamped to zero; a failed probe
     *  should not be recorded at all, since a 0 B/s sample would join the median and drag the
     *  profile's score down. */
    fun record(guid: String, bytesPerSecond: Long, atEpochMillis: Long) {
        if (guid.isBlank()) return
        // The history string round-trips through a flat `guid:bps@at,bps@at;...`
        // encoding (see [serialize]/[parse]): ':' `;` ',' `@` must never occur inside a
        // guid, or it would corrupt the whole encoded string.
        if (guid.any { it in ":,;@" }) return
        val samples = speeds.remove(guid) ?: ArrayDeque(samplesPerProfile)   // remove+put keeps LRU order
        // At capacity the oldest sample is dropped, so a profile never holds more than
        // samplesPerProfile samples.
        if (samples.size == samplesPerProfile) samples.removeFirst()
        samples.addLast(Sample(bytesPerSecond.coerceAtLeast(0L), atEpochMillis))
        speeds[guid] = samples
        // Insertion order makes the first key the profile recorded least recently, so that one is
        // evicted first.
        while (speeds.size > maxProfiles) speeds.remove(speeds.keys.first())
    }

    /**
     * The speed score for [guid]: the rolling median of FRESH samples; if the whole history is
     * stale, the median of samples no older than [MAX_AGE_MS], halved as a freshness discount;
     * null when there is no usable data at all (never measured, or only samples older than
     * [MAX_AGE_MS]).
     */
    fun score(guid: String, nowEpochMillis: Long): Long? {
        val samples = speeds[guid] ?: return null
        // A sample exactly FRESH_MS old still counts as fresh.
        val fresh = samples.filter { nowEpochMillis - it.atEpochMillis <= FRESH_MS }
        if (fresh.isNotEmpty()) return median(fresh.map { it.bytesPerSecond })
        val usable = samples.filter { nowEpochMillis - it.atEpochMillis <= MAX_AGE_MS }
        if (usable.isEmpty()) return null
        // A history with only stale samples scores half its median: a median of 800 B/s scores
        // 400.
        return median(usable.map { it.bytesPerSecond }) / 2
    }

    /**
     * The working-set pick: every candidate whose positive [score] is at least
     * [minimumShareOfBestPercent] percent of the best one. Empty when no candidate has a
     * positive score.
     */
    fun fast(
        candidates: Collection<String>,
        nowEpochMillis: Long,
        minimumShareOfBestPercent: Int = DEFAULT_FAST_SHARE_PERCENT
    ): Set<String> {
        // Duplicate candidates are scored only once.
        val scored = candidates.distinct()
            .mapNotNull { guid -> score(guid, nowEpochMillis)?.let { guid to it } }
        val best = scored.maxOfOrNull { it.second } ?: return emptySet()
        // When every score is zero there is no positive best to measure against, so nothing is
        // picked.
        if (best <= 0L) return emptySet()
        // Comparing score*100 with best*percent keeps the test in integers: with best 1000 and 70
        // percent, a score qualifies at 700 or more.
        return scored
            .filter { it.second > 0L && it.second * 100 >= best * minimumShareOfBestPercent }
            .map { it.first }
            .toSet()
    }

    /** Every profile with recorded data. */
    fun profiles(): Set<String> = speeds.keys.toSet()

    /** The flat string form that round-trips through [parse]. */
    fun serialize(): String = speeds.entries.joinToString(";") { (guid, samples) ->
        "$guid:" + samples.joinToString(",") { "${it.bytesPerSecond}@${it.atEpochMillis}" }
    }

    // Median, not mean — even-count medians average the two middle samples.
    private fun median(values: List<Long>): Long {
        val sorted = values.sorted()
        val mid = sorted.size / 2
        // Integer division truncates the even-count average: middles 300 and 501 give 400.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
    }

    companion object {
        const val DEFAULT_SAMPLES = 5
        const val DEFAULT_MAX_PROFILES = 64
        const val DEFAULT_FAST_SHARE_PERCENT = 70

        /** Below this age a sample counts as current evidence. */
        val FRESH_MS = TimeUnit.HOURS.toMillis(24)
        /** Beyond this age a sample no longer counts toward the score. */
        val MAX_AGE_MS = TimeUnit.DAYS.toMillis(7)

        /** The lenient inverse of [serialize] for persisted history. */
        fun parse(text: String?): SpeedHistory {
            // Built with the default limits and replayed in stored order, so this restores the LRU
            // order and keeps only the newest samples and profiles.
            val history = SpeedHistory()
            if (text.isNullOrBlank()) return history
            for (entry in text.split(';')) {
                val guid = entry.substringBefore(':', "")
                if (guid.isBlank()) continue
                for (sample in entry.substringAfter(':', "").split(',')) {
                    // A malformed sample is skipped without discarding the rest of its entry.
                    val bps = sample.substringBefore('@').trim().toLongOrNull() ?: continue
                    val at = sample.substringAfter('@', "").trim().toLongOrNull() ?: continue
                    history.record(guid, bps, at)
                }
            }
            return history
        }
    }
}
