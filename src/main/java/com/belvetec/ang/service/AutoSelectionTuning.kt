package com.belvetec.ang.service

/**
 * Tuning for one selection profile. Construction throws IllegalArgumentException when any rule in
 * init fails.
 */
data class AutoSelectionTuning(
    val profileId: String,
    // The profile table (AutoSelectionTunings) sets none of the measurement fields below, so each
    // has a default; which of its own values they should follow is the selection's to decide.
    val pingParallelism: Int = 6,
    val finalistCount: Int = 3,
    val distinctNodeCount: Int = 2,
    val latencySampleCount: Int = 3,
    val initialLatencyAttempts: Int = 1,
    val latencyTimeoutMillis: Long = 3_000L,
    val tcpPrecheckTimeoutMillis: Int = 1_500,
    val previewBytes: Int = 64 * 1024,
    val fullTransferBytes: Int = 256 * 1024,
    val transferTimeoutMillis: Long = 8_000L,
    val maxExtendedTransferCandidates: Int = 2,
    val connectOnFirstSuccess: Boolean = false,
    val refineDelayMillis: Long = 0L,
    val switchAfterRefine: Boolean = false,
    val minimumRefineImprovementPercent: Int = 20,
    val minimumRefineImprovementMillis: Long = 50L,
    val cacheEnabled: Boolean = true,
    val historyEnabled: Boolean = true,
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
    val selectionMode: RealPingWorkerService.SelectionMode = RealPingWorkerService.SelectionMode.FASTEST_QUALITY,
    // The profile table's own parameters.
    val rankedPingWorkerCount: Int = 12,
    val profileWorkerCount: Int = 5,
    val followUpWorkerCount: Int = 5,
    val followUpCycles: Int = 3,
    val followUpTopLimit: Int = 2,
    val profileFollowUpDelayMillis: Long = 3_000L,
    val perTargetProbeLimit: Int = 1_000,
    val perTargetBudgetBytes: Int = 64 * 1024,
    val totalProbeBudgetBytes: Int = 256 * 1024,
    val compactFirstPingDelayMillis: Long = 8_000L,
    val compactMinimumResponses: Int = 5,
    val warmupGateEnabled: Boolean = false,
    val warmupGateDelayMillis: Long = 0L,
    val handoffProbeGateEnabled: Boolean = false,
    val stableHandoffProbeCount: Int = 100,
    val stableHandoffAverageLimitMillis: Long = Long.MAX_VALUE,
    val overallTcpGateEnabled: Boolean = false,
    val refinementEnabled: Boolean = false,
    val exhaustiveScreeningEnabled: Boolean = false,
    val stabilityLatencySwitchMillis: Long = 0L,
    val stabilityVerificationRoundCount: Int = 0,
    val deferredFollowUpDelayMillis: Long = 0L,
    val enableResourceEvidence: Boolean = false,
) {
    init {
        require(pingParallelism > 0)
        require(finalistCount > 0)
        // Distinct nodes are at least one and no more than the finalists.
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
        // The download response wait must be positive and no longer than the transfer timeout.
        require(downloadResponseTimeoutMillis in 1..transferTimeoutMillis)
        require(earlyStartPreferredWindowMillis >= 0L)
        require(availabilityResponseTimeoutMillis > 0L)
        require(downloadSwitchMinImprovementPercent >= 0)
        require(downloadSwitchMinImprovementBytesPerSecond >= 0L)
        require(earlyStartVerifyWaitMillis >= 0L)
        // Timeouts must nest: each candidate fits in the initial round, and the round fits in the
        // whole selection.
        require(initialRoundTimeoutMillis >= candidateTimeoutMillis)
        require(selectionTimeoutMillis >= initialRoundTimeoutMillis)
        require(refinementTimeoutMillis > 0L)
    }

    fun shouldSwitchAfterRefine(provisionalLatencyMillis: Long, refinedLatencyMillis: Long): Boolean {
        // A non-positive latency never triggers a switch, which also keeps the division below from
        // dividing by zero.
        if (!switchAfterRefine || provisionalLatencyMillis <= 0L || refinedLatencyMillis <= 0L) return false
        val improvementMillis = provisionalLatencyMillis - refinedLatencyMillis
        // Integer division truncates: 200 ms refined to 150 ms is a 50 ms, 25% gain, and 199 to
        // 150 gives 24%. A slower refined result is negative and never passes.
        val improvementPercent = 100L * improvementMillis / provisionalLatencyMillis
        return improvementMillis >= minimumRefineImprovementMillis &&
            improvementPercent >= minimumRefineImprovementPercent
    }
}
