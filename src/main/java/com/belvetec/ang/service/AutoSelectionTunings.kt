package com.belvetec.ang.service

import java.util.Locale

/**
 * Automatic-selection tuning profiles. The public entry points always resolve the PROD profile.
 */
internal object AutoSelectionTunings {
    fun current(networkType: NetworkMonitor.PhysicalNetworkType?): AutoSelectionTuning =
        forProfile(REQUESTED_PROFILE_ID, networkType)

    fun automaticConnection(
        networkType: NetworkMonitor.PhysicalNetworkType?,
        coreRunning: Boolean,
    ): AutoSelectionTuning = forAutomaticConnectionProfile(
        REQUESTED_PROFILE_ID,
        networkType,
        coreRunning,
    )

    /**
     * Without a running core this is the initial-connection tuning. With a running core no early
     * start connects the first success and PROD makes no switch after one, while other profiles
     * no longer switch after refinement.
     */
    internal fun forAutomaticConnectionProfile(
        requestedProfile: String,
        networkType: NetworkMonitor.PhysicalNetworkType?,
        coreRunning: Boolean,
    ): AutoSelectionTuning {
        if (!coreRunning) return forInitialConnectionProfile(requestedProfile, networkType)
        // The PROD match trims and ignores case like forProfile. The refine delay keeps the
        // initial-connection value of 0.
        if (requestedProfile.trim().equals(REQUESTED_PROFILE_ID, ignoreCase = true)) {
            return forInitialConnectionProfile(requestedProfile, networkType).copy(
                connectOnFirstSuccess = false,
                switchToFasterAfterEarlyStart = false,
            )
        }
        // Non-PROD profiles keep their switch after an early start but lose the refine delay and
        // the switch after refinement.
        return forProfile(requestedProfile, networkType).copy(
            connectOnFirstSuccess = false,
            refineDelayMillis = 0L,
            switchAfterRefine = false,
        )
    }

    fun initialConnection(networkType: NetworkMonitor.PhysicalNetworkType?): AutoSelectionTuning =
        forInitialConnectionProfile(REQUESTED_PROFILE_ID, networkType)

    /**
     * Only the PROD profile is adjusted for the first connection; other profiles are returned as is.
     */
    internal fun forInitialConnectionProfile(
        requestedProfile: String,
        networkType: NetworkMonitor.PhysicalNetworkType?,
    ): AutoSelectionTuning {
        val validated = forProfile(requestedProfile, networkType)
        // forProfile stores the trimmed, uppercased id, so any spelling of PROD reaches the
        // override below.
        if (validated.profileId != REQUESTED_PROFILE_ID) return validated
        // The first connection uses one ping worker, 64 KiB transfers and download-speed
        // selection. History is on and the preferred candidate gets no hedge delay.
        return validated.copy(
            pingParallelism = 1,
            finalistCount = 2,
            distinctNodeCount = 2,
            previewBytes = 64 * 1024,
            fullTransferBytes = 64 * 1024,
            transferTimeoutMillis = 8_000L,
            maxExtendedTransferCandidates = 0,
            connectOnFirstSuccess = true,
            refineDelayMillis = 0L,
            switchAfterRefine = false,
            cacheEnabled = false,
            historyEnabled = true,
            preferredCandidateHedgeDelayMillis = 0L,
            candidateTimeoutMillis = 3_000L,
            switchToFasterAfterEarlyStart = true,
            selectionMode = RealPingWorkerService.SelectionMode.DOWNLOAD_SPEED,
        )
    }

    internal fun forProfile(
        requestedProfile: String,
        networkType: NetworkMonitor.PhysicalNetworkType?,
    ): AutoSelectionTuning {
        // Lookup ignores surrounding spaces and case. Locale.ROOT keeps uppercasing independent of
        // the device locale, for example the Turkish dotted i.
        val profile = requestedProfile.trim().uppercase(Locale.ROOT)
        // Only CELLULAR takes the lean branch for E5 and PROD; every other network type uses the
        // baseline branch.
        val cellular = networkType == NetworkMonitor.PhysicalNetworkType.CELLULAR
        // An unknown id throws IllegalStateException instead of falling back to a default profile.
        return when (profile) {
            PROFILE_E1 -> baseline(profile)
            PROFILE_E2 -> baseline(profile).copy(latencyTimeoutMillis = 2_000L, transferTimeoutMillis = 6_000L)
            PROFILE_E3 -> lean(profile)
            PROFILE_E4 -> lean(profile).copy(
                pingParallelism = 8,
                connectOnFirstSuccess = true,
                refineDelayMillis = 3_000L,
                switchAfterRefine = true,
                minimumRefineImprovementPercent = 0,
                minimumRefineImprovementMillis = 0L,
            )
            // E5 and PROD share these values, except that only PROD enables the cache, history and
            // skipping refinement for a single finalist. Off cellular, PROD also needs a 25 % and
            // 200 ms refinement gain instead of 15 % and 100 ms.
            PROFILE_E5, PROFILE_PROD -> if (cellular) {
                // Cellular waits 8 s before refinement instead of 2 s and runs fewer workers than
                // other networks.
                lean(profile).copy(
                    pingParallelism = 6,
                    finalistCount = 2,
                    distinctNodeCount = 2,
                    latencyTimeoutMillis = 1_800L,
                    tcpPrecheckTimeoutMillis = 500,
                    previewBytes = 32 * 1024,
                    fullTransferBytes = 128 * 1024,
                    transferTimeoutMillis = 4_000L,
                    maxExtendedTransferCandidates = 2,
                    connectOnFirstSuccess = true,
                    refineDelayMillis = 8_000L,
                    switchAfterRefine = true,
                    minimumRefineImprovementPercent = 25,
                    minimumRefineImprovementMillis = 200L,
                    cacheEnabled = profile == PROFILE_PROD,
                    historyEnabled = profile == PROFILE_PROD,
                    skipRefineWhenOnlyOneFinalist = profile == PROFILE_PROD,
                    preferredCandidateHedgeDelayMillis = 350L,
                    preferredCandidateAttempts = 2,
                )
            } else {
                baseline(profile).copy(
                    pingParallelism = 12,
                    finalistCount = 4,
                    distinctNodeCount = 4,
                    latencySampleCount = 3,
                    initialLatencyAttempts = 1,
                    latencyTimeoutMillis = 1_500L,
                    tcpPrecheckTimeoutMillis = 500,
                    transferTimeoutMillis = 6_000L,
                    maxExtendedTransferCandidates = 2,
                    connectOnFirstSuccess = true,
                    refineDelayMillis = 2_000L,
                    switchAfterRefine = true,
                    minimumRefineImprovementPercent = if (profile == PROFILE_PROD) 25 else 15,
                    minimumRefineImprovementMillis = if (profile == PROFILE_PROD) 200L else 100L,
                    cacheEnabled = profile == PROFILE_PROD,
                    historyEnabled = profile == PROFILE_PROD,
                    skipRefineWhenOnlyOneFinalist = profile == PROFILE_PROD,
                )
            }
            else -> throw IllegalStateException("Unsupported automatic-selection profile: $requestedProfile")
        }
    }

    /**
     * Early start, cache, history and switching after refinement are off here. The minimum gain
     * is Long.MAX_VALUE ms, so no finite gain reaches it.
     */
    private fun baseline(profile: String) = AutoSelectionTuning(
        profileId = profile,
        pingParallelism = 12,
        finalistCount = 5,
        distinctNodeCount = 5,
        latencySampleCount = 3,
        initialLatencyAttempts = 2,
        latencyTimeoutMillis = 3_000L,
        tcpPrecheckTimeoutMillis = 1_000,
        previewBytes = 64 * 1024,
        fullTransferBytes = 256 * 1024,
        transferTimeoutMillis = 8_000L,
        maxExtendedTransferCandidates = 5,
        connectOnFirstSuccess = false,
        refineDelayMillis = 0L,
        switchAfterRefine = false,
        minimumRefineImprovementPercent = 100,
        minimumRefineImprovementMillis = Long.MAX_VALUE,
        cacheEnabled = false,
        historyEnabled = false,
    )

    /**
     * Compared with baseline, the transfer sizes and TCP precheck timeout are halved, with fewer
     * workers, samples and extended transfers and shorter timeouts.
     */
    private fun lean(profile: String) = AutoSelectionTuning(
        profileId = profile,
        pingParallelism = 8,
        finalistCount = 3,
        distinctNodeCount = 3,
        latencySampleCount = 2,
        initialLatencyAttempts = 1,
        latencyTimeoutMillis = 1_500L,
        tcpPrecheckTimeoutMillis = 500,
        previewBytes = 32 * 1024,
        fullTransferBytes = 128 * 1024,
        transferTimeoutMillis = 4_000L,
        maxExtendedTransferCandidates = 2,
        connectOnFirstSuccess = false,
        refineDelayMillis = 0L,
        switchAfterRefine = false,
        minimumRefineImprovementPercent = 100,
        minimumRefineImprovementMillis = Long.MAX_VALUE,
        cacheEnabled = false,
        historyEnabled = false,
    )

    private const val PROFILE_E1 = "E1"
    private const val PROFILE_E2 = "E2"
    private const val PROFILE_E3 = "E3"
    private const val PROFILE_E4 = "E4"
    private const val PROFILE_E5 = "E5"
    private const val PROFILE_PROD = "PROD"
    /**
     * Changing this constant changes the profile used by every public entry point.
     */
    private const val REQUESTED_PROFILE_ID = PROFILE_PROD

}
