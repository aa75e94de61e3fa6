/*
 * Holds an immutable set of tuning values for automatic node selection (parallelism, sample
 * counts, transfer sizes, timeouts and switching thresholds), and rejects inconsistent
 * combinations when it is constructed. Its one behavior method decides whether a refined latency
 * beats a provisional one by both an absolute and a relative margin.
 */
package com.belvetec.ang.service

data class AutoSelectionTuning(
    val profileId: String,
    val pingParallelism: Int,
    val finalistCount: Int,
    val distinctNodeCount: Int,
    val latencySampleCount: Int,
    val initialLatencyAttempts: Int,
    val latencyTimeoutMillis: Long,
    val tcpPrecheckTimeoutMillis: Int,
    val previewBytes: Int,
    val fullTransferBytes: Int,
    val transferTimeoutMillis: Long,
    val maxExtendedTransferCandidates: Int,
    val connectOnFirstSuccess: Boolean,
    val refineDelayMillis: Long,
    val switchAfterRefine: Boolean,
    val minimumRefineImprovementPercent: Int,
    val minimumRefineImprovementMillis: Long,
    val cacheEnabled: Boolean,
    val historyEnabled: Boolean,
    val skipRefineWhenOnlyOneFinalist: Boolean = false,
    val preferredCandidateHedgeDelayMillis: Long = 0L,
    val preferredCandidateAttempts: Int = 1,
    val candidateTimeoutMillis: Long = 8_000L,
    val downloadResponseTimeoutMillis: Long = 3_000L,
    val earlyStartPreferredWindowMillis: Long = 1_000L,
    val availabilityResponseTimeoutMillis: Long = 5_000L,
    val switchToFasterAfterEarlyStart: Boolean = false,
    val downloadSwitchMinImprovementPercent: Int = 30,
    val downloadSwitchMinImprovementBytesPerSecond: Long = 250_000L,
    val earlyStartVerifyWaitMillis: Long = 8_000L,
    val initialRoundTimeoutMillis: Long = 20_000L,
    val selectionTimeoutMillis: Long = 45_000L,
    val refinementTimeoutMillis: Long = 20_000L,
    val selectionMode: RealPingWorkerService.SelectionMode = RealPingWorkerService.SelectionMode.FASTEST_QUALITY
) {
    // Each require throws IllegalArgumentException on violation, so every instance, including
    // those made by copy(), satisfies these bounds.
    init {
        require(pingParallelism > 0)
        require(finalistCount > 0)
        // For example, 3 finalists allow 1 to 3 distinct nodes.
        require(distinctNodeCount in 1..finalistCount)
        require(latencySampleCount > 0)
        require(initialLatencyAttempts > 0)
        require(latencyTimeoutMillis > 0L)
        require(tcpPrecheckTimeoutMillis > 0)
        require(previewBytes > 0)
        require(fullTransferBytes >= previewBytes)
        require(transferTimeoutMillis > 0L)
        require(maxExtendedTransferCandidates >= 0)
        require(refineDelayMillis >= 0L)
        require(minimumRefineImprovementPercent in 0..100)
        require(minimumRefineImprovementMillis >= 0L)
        require(preferredCandidateHedgeDelayMillis >= 0L)
        require(preferredCandidateAttempts > 0)
        require(candidateTimeoutMillis > 0L)
        // The download response wait must be positive and fit within the whole transfer timeout.
        require(downloadResponseTimeoutMillis in 1..transferTimeoutMillis)
        require(earlyStartPreferredWindowMillis >= 0L)
        require(availabilityResponseTimeoutMillis > 0L)
        require(downloadSwitchMinImprovementPercent >= 0)
        require(downloadSwitchMinImprovementBytesPerSecond >= 0L)
        require(earlyStartVerifyWaitMillis >= 0L)
        // Timeouts nest: one candidate timeout fits inside the initial round, which fits inside
        // the overall selection timeout.
        require(initialRoundTimeoutMillis >= candidateTimeoutMillis)
        require(selectionTimeoutMillis >= initialRoundTimeoutMillis)
        require(refinementTimeoutMillis > 0L)
    }

    fun shouldSwitchAfterRefine(provisionalLatencyMillis: Long, refinedLatencyMillis: Long): Boolean {
        // Non-positive latencies never trigger a switch, and this check also keeps the division
        // below from dividing by zero.
        if (!switchAfterRefine || provisionalLatencyMillis <= 0L || refinedLatencyMillis <= 0L) return false
        val improvementMillis = provisionalLatencyMillis - refinedLatencyMillis
        // Integer division truncates: 200 ms refined to 150 ms gives 50 ms and 25%. A slower
        // refined value gives negative numbers, which fail both tests because both minimums are
        // non-negative.
        val improvementPercent = 100L * improvementMillis / provisionalLatencyMillis
        // Both thresholds must hold. With minimums of 20 ms and 10%, 200→150 passes, while 60→45
        // fails on its 15 ms gain despite 25%.
        return improvementMillis >= minimumRefineImprovementMillis &&
            improvementPercent >= minimumRefineImprovementPercent
    }
}
