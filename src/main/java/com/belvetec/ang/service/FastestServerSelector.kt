package com.belvetec.ang.service

import com.belvetec.ang.core.LocationSelectionScope

/**
 * Rules of the fastest-server selection: which candidates reach the finals, how a finalist is
 * scored, and which finalist wins. A score is an expected time in milliseconds (latency, its
 * spread and lost samples, plus the time the transfer took), so lower is better.
 */
object FastestServerSelector {
    /**
     * A lost latency sample costs as much as a slow answer would: a node that drops one sample in
     * four stays behind a steady node up to this much slower.
     */
    private const val FAILED_SAMPLE_PENALTY_MILLIS = 1_000L

    /** Score order; equal scores fall back to guid order so the outcome repeats. */
    private val byScore = GuidTieBreakComparator(compareBy { it.scoreMillis })

    class InitialProbe(
        val guid: String,
        val groupKey: String,
        /** -1 when the first probe failed. */
        val latencyMillis: Long
    )

    class Candidate(
        val guid: String,
        latenciesMillis: List<Long>,
        expectedSamples: Int,
        /** Duration of the candidate's transfer, or null when none was measured or it failed. */
        val downloadDurationMillis: Long?
    ) {
        private val samples = latenciesMillis.filter { it > 0L }

        /** Samples that were expected but gave no positive latency. */
        val failedLatencySamples: Int = (expectedSamples - samples.size).coerceAtLeast(0)

        /** Median of the positive samples (lower plus half the gap for an even count), or null. */
        val medianLatencyMillis: Long? = samples.sorted().let { sorted ->
            when {
                sorted.isEmpty() -> null
                sorted.size % 2 == 1 -> sorted[sorted.size / 2]
                else -> sorted[sorted.size / 2 - 1] + (sorted[sorted.size / 2] - sorted[sorted.size / 2 - 1]) / 2
            }
        }

        /** Mean change between consecutive positive samples, in the order they were taken. */
        val jitterMillis: Long = if (samples.size < 2) 0L else
            samples.zipWithNext { a, b -> kotlin.math.abs(b - a) }.sum() / (samples.size - 1)

        /** Latency part of the score; a candidate without any positive sample sorts last. */
        val latencyScoreMillis: Long = medianLatencyMillis
            ?.let { it + jitterMillis + failedLatencySamples * FAILED_SAMPLE_PENALTY_MILLIS }
            ?: Long.MAX_VALUE

        /** Latency score plus the transfer time; without a transfer it is the latency score alone. */
        val scoreMillis: Long = if (medianLatencyMillis == null) Long.MAX_VALUE else
            latencyScoreMillis + (downloadDurationMillis?.coerceAtLeast(0L) ?: 0L)
    }

    /** The node id of structured remarks ("nodeId | displayName | category"), else one key per guid. */
    fun groupKey(guid: String, remarks: String): String =
        LocationSelectionScope.parse(remarks)?.nodeId?.let { "node:$it" } ?: "guid:$guid"

    /**
     * Every candidate once, spread across groups: the first of each group in the given order, then
     * the second of each group, and so on.
     */
    fun preferDistinctGroups(candidates: List<String>, groupKeyOf: (String) -> String): List<String> {
        val seenPerGroup = HashMap<String, Int>()
        return candidates.distinct()
            .map { guid -> guid to seenPerGroup.merge(groupKeyOf(guid), 1, Int::plus)!! }
            .sortedBy { it.second }
            .map { it.first }
    }

    /**
     * Guids of at most [finalistCount] answering probes, fastest first. The fastest probe of each
     * of up to [distinctNodeCount] groups gets a place before any second probe of a group, so the
     * finals do not all measure one node.
     */
    fun chooseFinalists(probes: List<InitialProbe>, finalistCount: Int, distinctNodeCount: Int): List<String> {
        val answered = probes.filter { it.latencyMillis > 0L }
            .distinctBy { it.guid }
            .sortedWith(compareBy<InitialProbe> { it.latencyMillis }.thenBy { it.guid })
        val groups = HashSet<String>()
        val chosen = answered
            .filter { groups.size < distinctNodeCount && groups.add(it.groupKey) }
            .take(finalistCount)
            .toMutableSet()
        answered.filter { it !in chosen }.take(finalistCount - chosen.size).forEach { chosen += it }
        return answered.filter { it in chosen }.map { it.guid }
    }

    /** The best-scoring candidate with a latency and a completed transfer, or null if none has both. */
    fun chooseWinner(candidates: List<Candidate>): Candidate? =
        candidates.filter { it.medianLatencyMillis != null && it.downloadDurationMillis != null }
            .minWithOrNull(byScore)

    /** When no candidate completed a transfer: the best latency score among those that answered. */
    fun chooseFallback(candidates: List<Candidate>): Candidate? =
        candidates.filter { it.medianLatencyMillis != null }
            .minWithOrNull(GuidTieBreakComparator(LatencyScoreComparator()))

    /**
     * Previewed candidates that earn the longer transfer, highest throughput (shortest preview)
     * first; the caller keeps as many as its tuning allows.
     */
    fun chooseExtendedTransferCandidates(candidates: List<Candidate>): List<Candidate> =
        candidates.filter { it.medianLatencyMillis != null && it.downloadDurationMillis != null }
            .sortedWith(compareBy<Candidate> { it.downloadDurationMillis }.thenBy { it.guid })

    /**
     * Whether a candidate not yet previewed could still take the lead: even an instant transfer
     * would leave its latency score above the best preview's full score otherwise.
     */
    fun canStillAffectPreview(candidate: Candidate, best: Candidate): Boolean =
        candidate.medianLatencyMillis != null && candidate.latencyScoreMillis <= best.scoreMillis

    /**
     * Whether a previewed candidate could still beat the best full transfer: the longer transfer
     * takes at least as long as its preview, so its preview score is the lowest it can reach.
     */
    fun canStillBeat(candidate: Candidate, best: Candidate): Boolean =
        candidate.medianLatencyMillis != null && candidate.scoreMillis <= best.scoreMillis
}
