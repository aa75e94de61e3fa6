/*
 * Runnable, posted on the service's main handler, that watches the VPN started for one ranked
 * candidate and lets RankWatchPolicy choose the outcome. Each run first checks that it is still
 * the state's current rankWatch, then ends the watch, posts itself again, or records a reliability
 * result and moves to the next fallback. The shared AutoConnectState carries the live tick in
 * rankWatch and the remaining candidates, in rank order, in rankFallbacks.
 */
package com.belvetec.ang.service

import android.os.SystemClock
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil

/**
 * Rank-watch poll: verifies the running candidate, keeps waiting, or switches
 * to the next ranked fallback.
 */
internal class RankWatchTick(
    private val state: CoreTestService.AutoConnectState,
    private val startedAt: Long,
    private val service: CoreTestService,
    private val message: TestServiceMessage,
    private val workerGeneration: Long,
    private val guid: String
) : Runnable {
    override fun run() {
        // Identity check: once the state holds another tick or none, this instance stops and no
        // longer posts itself.
        if (state.rankWatch !== this) return
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // Elapsed time uses elapsedRealtime, measured from startedAt; verification needs the
        // connection ready for the UI and the running server GUID equal to this tick's guid.
        when (RankWatchPolicy.decide(
            stale = !service.autoConnectRunning ||
                service.activeAutomaticRequestId != message.automaticRequestId ||
                !service.isRequestedScopeCurrent(message) ||
                !service.selectionNetworkTracker.isCurrent(workerGeneration),
            startedNodeVerified = CoreServiceManager.isConnectionReadyForUi() &&
                CoreServiceManager.getRunningServerGuid() == guid,
            elapsedMillis = elapsed,
            timeoutMillis = 7000L,
            hasNext = state.rankFallbacks.isNotEmpty()
        )) {
            RankWatchPolicy.Decision.END_STALE -> service.endRankWatch(state)
            // The same instance is posted again, so the identity check above still matches on the
            // next run.
            RankWatchPolicy.Decision.WAIT ->
                service.mainHandler.postDelayed(this, CoreTestService.AUTO_RANK_WATCH_INTERVAL_MS)
            RankWatchPolicy.Decision.END_VERIFIED -> {
                TransportReliabilityHistory.shared.record(state.networkType?.storageKey, guid, success = true)
                AutoSelectionBenchmark.mark(stage = "rank_watch_verified", details = "guid=$guid elapsed_ms=$elapsed")
                service.endRankWatch(state)
            }
            // No fallback is left, so the failure is recorded and the watch ends without a switch.
            RankWatchPolicy.Decision.END_EXHAUSTED -> {
                TransportReliabilityHistory.shared.record(state.networkType?.storageKey, guid, success = false)
                AutoSelectionBenchmark.mark(stage = "rank_watch_exhausted", details = "guid=$guid elapsed_ms=$elapsed")
                service.endRankWatch(state)
            }
            RankWatchPolicy.Decision.SWITCH -> {
                TransportReliabilityHistory.shared.record(state.networkType?.storageKey, guid, success = false)
                switchToNextRankFallback(guid, elapsed, state, service, message, workerGeneration)
            }
        }
    }

    private fun switchToNextRankFallback(
        guid: String,
        elapsed: Long,
        state: CoreTestService.AutoConnectState,
        service: CoreTestService,
        message: TestServiceMessage,
        workerGeneration: Long
    ) {
        // Takes the highest-ranked remaining fallback.
        val fallbackGuid = state.rankFallbacks.removeFirst()
        AutoSelectionBenchmark.mark(
            stage = "rank_fallback",
            details = "from=$guid to=$fallbackGuid reason=not_verified elapsed_ms=$elapsed"
        )
        // Cleared before the start, so this tick cannot run again, and any watch that the start
        // installs can be seen below.
        state.rankWatch = null
        val commitId = MmkvManager.claimAutoSelectionVpnCommit(message.automaticRequestId)
        // A null commit ID means the commit claim for this request was refused, so nothing is
        // started.
        if (commitId == null) {
            service.endRankWatch(state)
            return
        }
        // runCatching lets a failed start still reach the commit completion below.
        val started = runCatching {
            service.connectWithRankFallback(message, state, fallbackGuid, workerGeneration)
        }.onFailure { LogUtil.e("com.example.vpnclient", "Ranked fallback VPN start failed", it) }.isSuccess
        // The commit is reported as successful only if the start returned normally and the state
        // is connected.
        MmkvManager.completeAutoSelectionVpnCommit(
            message.automaticRequestId,
            commitId,
            started && state.connected
        )
        // Ends the watch if the fallback start installed no new rankWatch.
        if (state.rankWatch == null) service.endRankWatch(state)
    }
}
