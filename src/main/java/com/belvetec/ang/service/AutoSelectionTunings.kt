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
     * Without a running core this is the initial-connection tuning. With a running core the
     * warmup gate is switched off; PROD also drops resource evidence, while other profiles
     * drop the handoff probe gate.
     */
    internal fun forAutomaticConnectionProfile(
        requestedProfile: String,
        networkType: NetworkMonitor.PhysicalNetworkType?,
        coreRunning: Boolean,
    ): AutoSelectionTuning {
        if (!coreRunning) return forInitialConnectionProfile(requestedProfile, networkType)
        // The PROD match trims and ignores case like forProfile. The warmup delay keeps the
        // initial-connection value of 0.
        if (requestedProfile.trim().equals(REQUESTED_PROFILE_ID, ignoreCase = true)) {
            return forInitialConnectionProfile(requestedProfile, networkType).copy(
                warmupGateEnabled = false,
                enableResourceEvidence = false,
            )
        }
        // Non-PROD profiles keep resource evidence but lose the warmup delay and the handoff probe
        // gate.
        return forProfile(requestedProfile, networkType).copy(
            warmupGateEnabled = false,
            warmupGateDelayMillis = 0L,
            handoffProbeGateEnabled = false,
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
        // The first connection uses one ranked-ping worker, a 64 KiB total budget and
        // download-speed selection. Refinement is on and the stability switch latency is 0.
        return validated.copy(
            rankedPingWorkerCount = 1,
            profileWorkerCount = 2,
            followUpWorkerCount = 2,
            perTargetBudgetBytes = 64 * 1024,
            totalProbeBudgetBytes = 64 * 1024,
            compactFirstPingDelayMillis = 8_000L,
            compactMinimumResponses = 0,
            warmupGateEnabled = true,
            warmupGateDelayMillis = 0L,
            handoffProbeGateEnabled = false,
            overallTcpGateEnabled = false,
            refinementEnabled = true,
            stabilityLatencySwitchMillis = 0L,
            deferredFollowUpDelayMillis = 3_000L,
            enableResourceEvidence = true,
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
            PROFILE_E2 -> baseline(profile).copy(profileFollowUpDelayMillis = 2_000L, compactFirstPingDelayMillis = 6_000L)
            PROFILE_E3 -> lean(profile)
            PROFILE_E4 -> lean(profile).copy(
                rankedPingWorkerCount = 8,
                warmupGateEnabled = true,
                warmupGateDelayMillis = 3_000L,
                handoffProbeGateEnabled = true,
                stableHandoffProbeCount = 0,
                stableHandoffAverageLimitMillis = 0L,
            )
            // E5 and PROD share these values, except that only PROD enables the overall TCP gate,
            // refinement and exhaustive screening. Off cellular, PROD also needs 25 handoff probes
            // with a 200 ms average limit instead of 15 and 100 ms.
            PROFILE_E5, PROFILE_PROD -> if (cellular) {
                // Cellular waits 8 s at the warmup gate instead of 2 s and runs fewer workers than
                // other networks.
                lean(profile).copy(
                    rankedPingWorkerCount = 6,
                    profileWorkerCount = 2,
                    followUpWorkerCount = 2,
                    profileFollowUpDelayMillis = 1_800L,
                    perTargetProbeLimit = 500,
                    perTargetBudgetBytes = 32 * 1024,
                    totalProbeBudgetBytes = 128 * 1024,
                    compactFirstPingDelayMillis = 4_000L,
                    compactMinimumResponses = 2,
                    warmupGateEnabled = true,
                    warmupGateDelayMillis = 8_000L,
                    handoffProbeGateEnabled = true,
                    stableHandoffProbeCount = 25,
                    stableHandoffAverageLimitMillis = 200L,
                    overallTcpGateEnabled = profile == PROFILE_PROD,
                    refinementEnabled = profile == PROFILE_PROD,
                    exhaustiveScreeningEnabled = profile == PROFILE_PROD,
                    stabilityLatencySwitchMillis = 350L,
                    stabilityVerificationRoundCount = 2,
                )
            } else {
                baseline(profile).copy(
                    rankedPingWorkerCount = 12,
                    profileWorkerCount = 4,
                    followUpWorkerCount = 4,
                    followUpCycles = 3,
                    followUpTopLimit = 1,
                    profileFollowUpDelayMillis = 1_500L,
                    perTargetProbeLimit = 500,
                    compactFirstPingDelayMillis = 6_000L,
                    compactMinimumResponses = 2,
                    warmupGateEnabled = true,
                    warmupGateDelayMillis = 2_000L,
                    handoffProbeGateEnabled = true,
                    stableHandoffProbeCount = if (profile == PROFILE_PROD) 25 else 15,
                    stableHandoffAverageLimitMillis = if (profile == PROFILE_PROD) 200L else 100L,
                    overallTcpGateEnabled = profile == PROFILE_PROD,
                    refinementEnabled = profile == PROFILE_PROD,
                    exhaustiveScreeningEnabled = profile == PROFILE_PROD,
                )
            }
            else -> throw IllegalStateException("Unsupported automatic-selection profile: $requestedProfile")
        }
    }

    /**
     * All gates and refinement are off here. The average limit is Long.MAX_VALUE, so no finite
     * average exceeds it.
     */
    private fun baseline(profile: String) = AutoSelectionTuning(
        profileId = profile,
        rankedPingWorkerCount = 12,
        profileWorkerCount = 5,
        followUpWorkerCount = 5,
        followUpCycles = 3,
        followUpTopLimit = 2,
        profileFollowUpDelayMillis = 3_000L,
        perTargetProbeLimit = 1_000,
        perTargetBudgetBytes = 64 * 1024,
        totalProbeBudgetBytes = 256 * 1024,
        compactFirstPingDelayMillis = 8_000L,
        compactMinimumResponses = 5,
        warmupGateEnabled = false,
        warmupGateDelayMillis = 0L,
        handoffProbeGateEnabled = false,
        stableHandoffProbeCount = 100,
        stableHandoffAverageLimitMillis = Long.MAX_VALUE,
        overallTcpGateEnabled = false,
        refinementEnabled = false,
    )

    /**
     * Compared with baseline, the byte budgets and probe limit are halved, with fewer workers,
     * cycles and required responses and shorter delays.
     */
    private fun lean(profile: String) = AutoSelectionTuning(
        profileId = profile,
        rankedPingWorkerCount = 8,
        profileWorkerCount = 3,
        followUpWorkerCount = 3,
        followUpCycles = 2,
        followUpTopLimit = 1,
        profileFollowUpDelayMillis = 1_500L,
        perTargetProbeLimit = 500,
        perTargetBudgetBytes = 32 * 1024,
        totalProbeBudgetBytes = 128 * 1024,
        compactFirstPingDelayMillis = 4_000L,
        compactMinimumResponses = 2,
        warmupGateEnabled = false,
        warmupGateDelayMillis = 0L,
        handoffProbeGateEnabled = false,
        stableHandoffProbeCount = 100,
        stableHandoffAverageLimitMillis = Long.MAX_VALUE,
        overallTcpGateEnabled = false,
        refinementEnabled = false,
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
