/*
 * Runs one probing round over a list of node guids on a private fixed thread pool and reports what
 * it finds as events through eventGate. start chooses one of four strategies from SelectionMode.
 * These are download-speed ranking (an availability pass, ranked transfers, then winner
 * confirmation), first working node, fastest quality (quick latency, finalists, repeated latency
 * samples, preview and full transfers) and a plain real-ping batch. Every probe goes through a
 * tunnel transfer session registered in activeTransferSessions, so that cancel or close can detach
 * and close all of them together. No new session is accepted after that. roundDeadline is set in
 * start and must exist before any method that uses it runs. Each round ends with eventGate.finish
 * followed by close, which releases the sessions and the dispatcher.
 */
package com.belvetec.ang.service

import android.content.Context
import android.os.SystemClock
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.extension.isNotNullEmpty
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * guids may hold duplicates: most paths call distinct() before probing. A positive
 * requestedParallelism overrides both the tuning value and the setting. onEvent is wrapped by
 * eventGate and is never called directly.
 */
class RealPingWorkerService(
    private val context: Context,
    internal val guids: List<String>,
    requestedParallelism: Int = 0,
    private val selectionMode: SelectionMode = SelectionMode.REAL_PING,
    internal val preferredCache: AutoSelectionCacheEntry? = null,
    internal val preferredHistoryGuid: String? = null,
    internal val tuning: AutoSelectionTuning = AutoSelectionTunings.current(null),
    internal val reliabilityScope: String? = null,
    private val runningGuid: String? = null,
    internal val preferredFastGuids: Set<String> = emptySet(),
    onEvent: (RealPingEvent) -> Unit = {},
) {
    // Chosen once per worker; start dispatches on it, and it also picks which shared sequence
    // counter feeds roundSequence.
    enum class SelectionMode { REAL_PING, DOWNLOAD_SPEED, FASTEST_QUALITY, FIRST_WORKING }

    // Parent of every coroutine in scope. Its isActive flag is also read by probeAvailability and
    // by the session cancel check in openTrackedTransferSession, so cancelling it stops probes
    // that are still inside blocking calls.
    private val job = SupervisorJob()
    // The result always lies in 1..6 and never exceeds the candidate count. For example, a setting
    // of 10 with 3 guids gives coerceIn 10, then 6, then 3. An empty guid list still yields 1, so
    // the thread pool below is never created with zero threads.
    private val concurrency = (
        if (requestedParallelism > 0) {
            requestedParallelism
        } else if (selectionMode == SelectionMode.FASTEST_QUALITY) {
            tuning.pingParallelism
        } else {
            SettingsManager.getRealPingConcurrency()
        }
        )
        .coerceIn(1, 128)
        .coerceAtMost(6)
        .coerceAtMost(guids.size.coerceAtLeast(1))
    // One thread per allowed parallel probe. Session calls block their thread, so probes launched
    // beyond this count wait for a free thread instead of running at once.
    private val dispatcher = Executors.newFixedThreadPool(concurrency).asCoroutineDispatcher()
    private val scope = CoroutineScope(job + dispatcher + CoroutineName("RealPingBatchWorker"))
    // Guards activeTransferSessions and acceptingTransferSessions together, so that registering a
    // session and detaching all sessions can never interleave.
    private val transferSessionLock = Any()
    private val activeTransferSessions = linkedSetOf<TunnelTransferProbe.Session>()
    // Starts true and becomes false only in detachTransferSessions. It never turns back, so a
    // worker that has been detached refuses every later session.
    private var acceptingTransferSessions = true
    internal val eventGate = RealPingEventGate(onEvent)
    // Each worker takes the next value of a counter shared across instances. Download rounds and
    // the other modes use separate counters. ProbeCandidateOrder.forRound uses it to rotate the
    // probe order, so consecutive rounds start with different nodes.
    internal val roundSequence = if (selectionMode == SelectionMode.DOWNLOAD_SPEED) {
        downloadSequence.getAndIncrement()
    } else {
        selectionSequence.getAndIncrement()
    }
    // Assigned in start. openTrackedTransferSession's default deadline, budget and the fastest
    // path all read it, so calling them on a worker that never started throws
    // UninitializedPropertyAccessException.
    internal lateinit var roundDeadline: ProbeDeadline

    // Nothing happens when eventGate.tryStart returns false. Otherwise it sets the round deadline,
    // records the tuning used, and launches the chosen strategy on scope.
    fun start() {
        if (!eventGate.tryStart()) return
        // One budget for the whole round. Phases take child deadlines from it rather than their
        // own clocks.
        roundDeadline = ProbeDeadline.after(tuning.selectionTimeoutMillis)
        // Only the benchmark text depends on this; download mode reports its transfer timeouts,
        // while the other modes report finalist and sample settings.
        val tuningDetail = when (selectionMode) {
            SelectionMode.DOWNLOAD_SPEED ->
                "nodes=all bytes=65536 " +
                    "response_timeout_ms=${tuning.downloadResponseTimeoutMillis} " +
                    "transfer_timeout_ms=${tuning.transferTimeoutMillis}"
            else ->
                "finalists=${tuning.finalistCount} samples=${tuning.latencySampleCount} " +
                    "latency_timeout_ms=${tuning.latencyTimeoutMillis} " +
                    "preview_bytes=${tuning.previewBytes} full_bytes=${tuning.fullTransferBytes}"
        }
        AutoSelectionBenchmark.mark(
            "worker_start",
            "mode=$selectionMode candidates=${guids.distinct().size} " +
                "parallel=$concurrency $tuningDetail",
        )
        scope.launch {
            // Stays true unless the strategy returns normally, so both cancellation and any other
            // failure reach finish(true).
            var cancelled = true
            try {
                when (selectionMode) {
                    SelectionMode.DOWNLOAD_SPEED -> runDownloadSpeedSelection()
                    SelectionMode.FIRST_WORKING -> runFirstWorkingSelection()
                    // The cached node is validated in parallel with the fresh probes. It is used
                    // only when AutoSelectionCachePolicy trusts the entry for this candidate set;
                    // otherwise no validation starts and cacheValidation is null.
                    SelectionMode.FASTEST_QUALITY -> coroutineScope {
                        val preferredGuid = guids.distinct()
                            .takeIf { AutoSelectionCachePolicy.canTrust(it, preferredCache) }
                            ?.let { preferredCache?.guid }
                        val cacheValidation = preferredGuid?.let {
                            async { validatePreferredCache() }
                        }
                        // A null result emits no Winner here; runFastestSelection has already
                        // emitted per-node Result events on most of its return paths.
                        val winner = runFastestSelection(preferredGuid, cacheValidation)
                        if (winner != null) eventGate.emit(winner)
                    }
                    SelectionMode.REAL_PING -> runRealPingBatch(
                        batch = guids.distinct(),
                        skipTcpPrecheck = true,
                    )
                }
                cancelled = false
            } catch (e: CancellationException) {
                // A cancelled round ends quietly.
            } catch (error: Throwable) {
                LogUtil.w(LOG_TAG, "Real-ping worker failed", error)
            } finally {
                // Runs on success, cancellation and failure alike, so the gate always learns how
                // the round ended and sessions and threads are released.
                eventGate.finish(cancelled)
                close()
            }
        }
    }

    // Primary-tier nodes are tried first; when reserve nodes exist they get a shorter sub-deadline
    // so there is time left for the reserve. The reserve tier is measured only if the primary
    // gives no ranked result. The ranking is then confirmed by RankedWinnerPolicy before one
    // Winner is emitted.
    private suspend fun runDownloadSpeedSelection() {
        val tiers = AutoSelectionCostPolicy.partition(guids, ::isLastResort)
        AutoSelectionBenchmark.mark(
            "cost_tiers",
            "primary=${tiers.primary.size} reserve=${tiers.reserve.size} mode=download_speed " +
                "reserve_ids=${tiers.reserve.joinToString(",") { it.take(8) }}",
        )
        val history = TransportReliabilityHistory.shared
        var successCount = 0
        var attemptCount = 0
        // A node the tunnel already runs counts as confirmed from the start, which blocks another
        // early tunnel start and puts it first in the order.
        var confirmedGuid = runningGuid?.takeIf { it in guids }
        // The winner's availability latency and transfer time go with it, so it can be cached.
        val latencies = HashMap<String, Long>()
        val transferMillis = HashMap<String, Long>()
        // Runs one tier: an availability pass, then download measurements of the responders in
        // ranked order. It returns the ranking from DownloadSpeedSelection.selectRanked, or an
        // empty list when nobody responded.
        suspend fun compareTier(tierCandidates: List<String>, deadline: ProbeDeadline): List<DownloadSpeedSelection.Result> {
            // An early tunnel start is allowed only when tuning asks for it and no node is
            // confirmed yet. After one tier starts the tunnel, the next tier cannot start another.
            val canEstablishVpn = tuning.connectOnFirstSuccess && confirmedGuid == null
            val availability = availableCandidates(tierCandidates, deadline, canEstablishVpn)
            val responders = availability.responders
            latencies.putAll(availability.latencies)
            // The early-started node becomes confirmed, and this tier waits for the tunnel before
            // it measures downloads, so transfers do not race the connection being set up.
            availability.earlyStartGuid?.let { guid ->
                confirmedGuid = guid
                awaitEarlyVpn(guid)
            }
            if (responders.isEmpty()) return emptyList()
            // An already confirmed node goes first, followed by a distinct
            // recommended node; the remaining responders follow the round rotation.
            val confirmedResponder = confirmedGuid?.takeIf { it in responders }
            val recommendedGuid = preferredHistoryGuid?.takeIf {
                it in responders && it != confirmedResponder
            }
            val remaining = responders.filterNot { it == recommendedGuid || it == confirmedResponder }
            val order = listOfNotNull(confirmedResponder, recommendedGuid) +
                ProbeCandidateOrder.forRound(remaining, roundSequence)
            // The first attempts get half of what remains, but never less than two candidate
            // timeouts. Example: candidateTimeoutMillis 3000 and 20000 ms remaining give max(6000,
            // 10000) = 10000 ms.
            val initialDeadline = deadline.child(
                maxOf(2L * tuning.candidateTimeoutMillis, deadline.remainingMillis() / 2L),
            )

            // Once any node has succeeded, attempts may use the whole round.
            fun budget(extended: Boolean): ProbeDeadline = when {
                successCount > 0 -> roundDeadline
                // The extended flag comes from selectRanked; without a success yet, extended
                // attempts may use the whole tier deadline instead of the shorter initial one.
                extended -> deadline
                else -> initialDeadline
            }

            // The three lambdas supply a node key, a check whether time is left for another
            // attempt, and the measurement itself, which returns bytes per second or null for a
            // failure.
            return DownloadSpeedSelection.selectRanked(
                order,
                { guid ->
                    val config = MmkvManager.decodeServerConfig(guid)
                    // A missing config still yields a key built from an empty remark and a null
                    // server.
                    DownloadSpeedSelection.nodeKey(guid, config?.remarks.orEmpty(), config?.server)
                },
                { extended -> budget(extended).remainingMillis() > 0L },
                { guid, extended ->
                    attemptCount++
                    val session = openTrackedTransferSession(
                        guid,
                        budget(extended).child(tuning.candidateTimeoutMillis),
                    )
                    // A session that could not open gives a null transfer, which is then recorded
                    // as a failed attempt.
                    val transfer = try {
                        session?.measureTransfer(
                            TRANSFER_PROBE_URL,
                            65536,
                            256 * 1024,
                            tuning.transferTimeoutMillis,
                        )
                    } finally {
                        // The session is released even when measureTransfer throws; that exception
                        // still leaves this lambda.
                        if (session != null) closeTrackedTransferSession(session)
                    }
                    // A speed of zero or less counts as a failure. Every attempt is written to
                    // reliability history and its speed (0 for a failure) to the speed history.
                    val bytesPerSecond = transfer?.bytesPerSecond?.takeIf { it > 0L }
                    history.record(reliabilityScope, guid, bytesPerSecond != null)
                    SpeedHistoryStore.record(reliabilityScope, guid, bytesPerSecond ?: 0L)
                    if (bytesPerSecond != null) successCount++
                    transfer?.let { transferMillis[guid] = it.durationMillis }
                    bytesPerSecond
                },
            )
        }

        // With no reserve nodes the primary tier may spend the entire round budget.
        val firstDeadline = if (tiers.reserve.isEmpty()) {
            roundDeadline
        } else {
            roundDeadline.child(tuning.initialRoundTimeoutMillis)
        }
        var results = compareTier(tiers.primary, firstDeadline)
        if (results.isEmpty()) {
            // Reserve nodes are tried only when no primary node produced a result.
            results = compareTier(tiers.reserve, roundDeadline)
        }
        // Without any ranked node no Winner is emitted; start still calls finish and close.
        if (results.isEmpty()) return
        // Checked before the ranking is confirmed and emitted, so a round cancelled during
        // measurement reports no winner.
        currentCoroutineContext().ensureActive()
        AutoSelectionBenchmark.mark(
            "download_ranking",
            "nodes=${results.size} order=${results.joinToString(",") { "${it.guid.take(8)}:${it.bytesPerSecond}" }}",
        )

        // Nodes without recent health evidence are reconfirmed before they can win.
        val winningChoice = RankedWinnerPolicy.choose(
            ranking = results,
            needsConfirmation = { guid ->
                TransportReliabilityPolicy.needsConfirmation(history.recent(reliabilityScope, guid))
            },
            confirm = { guid -> confirmWinner(guid) },
        ) ?: run {
            // Every ranked node failed or was rejected, so the round ends without a Winner.
            AutoSelectionBenchmark.mark("download_no_confirmed_winner", "nodes=${results.size}")
            return
        }
        val winner = winningChoice.winner
        currentCoroutineContext().ensureActive()
        AutoSelectionBenchmark.mark(
            "download_winner",
            "guid=${winner.guid} bytes_per_sec=${winner.bytesPerSecond} " +
                "successes=$successCount attempts=$attemptCount " +
                "rejected=${winningChoice.rejectedGuids.size} fallbacks=${winningChoice.fallbackGuids.size}",
        )
        // Besides the winner, the event carries the ranked fallbacks and the node that was
        // confirmed early. It also carries that node's speed when it appears in the ranking; the
        // latency is null when the winner had no availability latency.
        eventGate.emit(
            RealPingEvent.Winner(
                guid = winner.guid,
                delayMillis = latencies[winner.guid],
                transferDurationMillis = transferMillis[winner.guid],
                transferBytes = 65536,
                downloadBytesPerSecond = winner.bytesPerSecond,
                rankedFallbackGuids = winningChoice.fallbackGuids,
                provisionalGuid = confirmedGuid,
                provisionalDownloadBytesPerSecond = confirmedGuid?.let { guid ->
                    results.firstOrNull { it.guid == guid }?.bytesPerSecond
                },
            ),
        )
    }

    // Polls every 200 ms until the core reports a UI-ready connection on this guid, or until
    // earlyStartVerifyWaitMillis has passed. For example, with a 1000 ms limit it checks at about
    // 0, 200, …, 1000 ms and then returns. Only cancellation escapes; a timeout simply returns.
    private suspend fun awaitEarlyVpn(guid: String) {
        val startedAt = SystemClock.elapsedRealtime()
        while (true) {
            currentCoroutineContext().ensureActive()
            val waited = SystemClock.elapsedRealtime() - startedAt
            if (CoreServiceManager.isConnectionReadyForUi() &&
                CoreServiceManager.getRunningServerGuid() == guid
            ) {
                AutoSelectionBenchmark.mark("early_vpn_ready", "guid=$guid waited_ms=$waited")
                return
            }
            if (waited >= tuning.earlyStartVerifyWaitMillis) {
                AutoSelectionBenchmark.mark("early_vpn_wait_timeout", "guid=$guid waited_ms=$waited")
                return
            }
            delay(200L)
        }
    }

    // An empty candidate list returns immediately without benchmark marks. Otherwise it returns
    // the responders, the guid that started the tunnel early (or null), and the availability
    // latencies of nodes that answered.
    private suspend fun availableCandidates(candidates: List<String>, deadline: ProbeDeadline, earlyStart: Boolean): Availability {
        if (candidates.isEmpty()) return Availability(emptyList(), null, emptyMap())
        val startedAt = SystemClock.elapsedRealtime()
        AutoSelectionBenchmark.mark(
            "availability_start",
            "candidates=${candidates.distinct().size} early_start=$earlyStart",
        )
        val latencies = ConcurrentHashMap<String, Long>()
        // Preferred nodes matter only when an early start is allowed; otherwise the picker gets an
        // empty set.
        val warmFirst = if (earlyStart) earlyStartPreferred(candidates) else emptySet()
        val picker = FirstResponderPicker(
            warmFirst,
            tuning.earlyStartPreferredWindowMillis,
            { SystemClock.elapsedRealtime() - startedAt },
        )
        // The first suitable responder may start the tunnel early; the picker waits within its
        // window for a preferred one (availableCandidatesResponders).
        val early = Ref.ObjectRef<String?>()
        // coroutineScope returns only after every probe launched for this pass has finished, so
        // latencies and early are complete when read below.
        val responders = coroutineScope {
            availableCandidatesResponders(
                earlyStart, candidates.distinct(), picker, latencies, this@RealPingWorkerService,
                early, warmFirst, startedAt, deadline,
            )
        }
        // Null unless some responder actually started the tunnel during this pass.
        val earlyStartGuid = early.element
        currentCoroutineContext().ensureActive()
        AutoSelectionBenchmark.mark(
            "availability_done",
            "candidates=${candidates.distinct().size} responders=${responders.size} " +
                "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
        )
        return Availability(responders, earlyStartGuid, latencies)
    }

    // Takes the recently fast candidates plus the recommended guid when RecoverySpeedPolicy still
    // accepts it. It keeps only those that are candidates and whose recent reliability history
    // needs no confirmation; duplicates collapse in the set.
    private fun earlyStartPreferred(candidates: List<String>): Set<String> {
        val candidateSet = candidates.distinct()
        val now = System.currentTimeMillis()
        val recent = SpeedHistoryStore.load(reliabilityScope)
        val fastest = recent.fast(candidateSet, now)
        val explicitRecommendation = preferredHistoryGuid
            ?.takeIf { RecoverySpeedPolicy.previousWorkingQualifies(it, recent, now) }
        return (fastest + listOfNotNull(explicitRecommendation))
            .filter { guid ->
                guid in candidateSet && !TransportReliabilityPolicy.needsConfirmation(
                    TransportReliabilityHistory.shared
                        .recent(reliabilityScope, guid),
                )
            }
            .toSet()
    }

    // Opens a session limited to one candidate timeout within the given deadline and takes one
    // latency sample. Success needs a positive latency. Success stores the latency and every
    // completed probe is written to reliability history; an exception from the measurement counts
    // as a failure.
    internal fun probeAvailability(
        guid: String,
        deadline: ProbeDeadline,
        latencies: MutableMap<String, Long>,
    ): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        val session = openTrackedTransferSession(guid, deadline.child(tuning.candidateTimeoutMillis))
        var latency: Long? = null
        if (session != null) {
            try {
                latency = session.measureLatency(
                    LATENCY_PROBE_URL,
                    tuning.availabilityResponseTimeoutMillis,
                )
            } catch (e: Exception) {
                // A failed probe counts as an unavailable node.
            } finally {
                closeTrackedTransferSession(session)
            }
        }
        // Once the worker is cancelled, the result is discarded before it reaches history or the
        // benchmark, so a cancelled probe never counts as a node failure.
        if (!job.isActive) return false
        val ok = latency?.takeIf { it > 0L } != null
        if (ok) latencies[guid] = requireNotNull(latency)
        TransportReliabilityHistory.shared.record(reliabilityScope, guid, ok)
        AutoSelectionBenchmark.mark(
            "availability_probe",
            "guid=$guid ok=$ok latency_ms=${latency ?: -1L} session=${session != null} " +
                "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
        )
        return ok
    }

    // Uses a fresh deadline rather than roundDeadline, so confirmation still runs after the round
    // budget is spent. A session that fails to open counts as a failed confirmation. An exception
    // from measureLatency is not caught here and leaves this method after the session is closed.
    internal suspend fun confirmWinner(guid: String): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        val session = openTrackedTransferSession(guid, ProbeDeadline.after(tuning.candidateTimeoutMillis))
        val latency: Long? = if (session == null) null else try {
            session.measureLatency(LATENCY_PROBE_URL, tuning.downloadResponseTimeoutMillis)
        } finally {
            closeTrackedTransferSession(session)
        }
        currentCoroutineContext().ensureActive()
        val valid = latency?.takeIf { it > 0L } != null
        TransportReliabilityHistory.shared.record(reliabilityScope, guid, valid)
        AutoSelectionBenchmark.mark(
            "winner_confirmation",
            "guid=$guid confirmed=$valid latency_ms=${latency ?: -1L} " +
                "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
        )
        return valid
    }

    // Returns a cache-validated Winner or null. The early nulls for a disabled cache or an entry
    // outside guids emit nothing. Every later rejection emits CacheRejected, except when no median
    // can be computed. It runs inside async while runFastestSelection probes, so it must not
    // depend on that method's state.
    internal fun validatePreferredCache(): RealPingEvent.Winner? {
        if (!tuning.cacheEnabled) return null
        val cached = preferredCache ?: return null
        if (cached.guid !in guids) return null
        val tiers = AutoSelectionCostPolicy.partition(guids, ::isLastResort)
        if (!AutoSelectionCostPolicy.canPrefer(cached.guid, tiers)) {
            AutoSelectionBenchmark.mark("cache_rejected", "reason=last_resort guid=${cached.guid}")
            eventGate.emit(RealPingEvent.CacheRejected)
            return null
        }
        // Uses the default deadline, one candidate timeout inside roundDeadline.
        val session = openTrackedTransferSession(cached.guid)
        if (session == null) {
            AutoSelectionBenchmark.mark("cache_rejected", "reason=session guid=${cached.guid}")
            eventGate.emit(RealPingEvent.CacheRejected)
            return null
        }
        try {
            // Two quick samples; the first failure rejects the cached node.
            val latencies = mutableListOf<Long>()
            for (sample in 0 until 2) {
                // Each sample has a fixed 1 s limit; a null result becomes -1 and rejects the node
                // at once.
                val latency = session.measureLatency(LATENCY_PROBE_URL, 1_000L) ?: -1L
                latencies += latency
                if (latency <= 0L) {
                    AutoSelectionBenchmark.mark("cache_rejected", "reason=latency guid=${cached.guid}")
                    eventGate.emit(RealPingEvent.CacheRejected)
                    return null
                }
            }
            val positiveLatencies = latencies.filter { it > 0L }
            if (positiveLatencies.size < 2) {
                AutoSelectionBenchmark.mark("cache_rejected", "reason=latency guid=${cached.guid}")
                eventGate.emit(RealPingEvent.CacheRejected)
                return null
            }
            // A fixed 2.5 s transfer. A null result is passed on as a null duration, and the cache
            // policy judges that case.
            val transfer = session.measureTransfer(
                TRANSFER_PROBE_URL,
                65536,
                256 * 1024,
                2_500L,
            )
            // Compares today's latency samples and transfer time against the values stored in the
            // cache entry.
            if (!AutoSelectionCachePolicy.qualityStillAcceptable(
                    entry = cached,
                    successfulLatencySamples = positiveLatencies,
                    currentTransferDurationMillis = transfer?.durationMillis,
                    currentTransferBytes = 65536,
                )
            ) {
                LogUtil.i(LOG_TAG, "Automatic selection cache rejected for ${cached.guid}")
                AutoSelectionBenchmark.mark("cache_rejected", "reason=quality guid=${cached.guid}")
                eventGate.emit(RealPingEvent.CacheRejected)
                return null
            }
            val candidate = FastestServerSelector.Candidate(
                guid = cached.guid,
                latenciesMillis = latencies,
                expectedSamples = 2,
                downloadDurationMillis = transfer?.durationMillis,
            )
            // A missing median returns null without emitting CacheRejected.
            val cachedLatency = candidate.medianLatencyMillis ?: return null
            // The validated node's latency is reported as a normal Result before the Winner is
            // returned to the caller, who emits it.
            eventGate.emit(RealPingEvent.Result(cached.guid, cachedLatency))
            LogUtil.i(LOG_TAG, "Automatic selection cache validated for ${cached.guid}")
            AutoSelectionBenchmark.mark("cache_validated", "guid=${cached.guid}")
            return RealPingEvent.Winner(
                guid = cached.guid,
                delayMillis = cachedLatency,
                transferDurationMillis = transfer?.durationMillis,
                transferBytes = 65536,
                scoreMillis = candidate.scoreMillis,
                cacheValidated = true,
            )
        } finally {
            closeTrackedTransferSession(session)
        }
    }

    // Probes every primary node in parallel and reports each latency. If any primary answered,
    // reserve nodes are reported as -1 without being probed; otherwise the reserve tier is probed
    // the same way.
    private suspend fun runFirstWorkingSelection(): Unit = coroutineScope {
        // Waits for every probe in the batch, not just the first success, and returns whether any
        // latency was positive. An empty batch returns false.
        suspend fun probeBatch(batch: List<String>): Boolean = coroutineScope {
            val reachable = AtomicBoolean(false)
            batch.map { guid ->
                launch {
                    val latency = startRealPing(
                        guid = guid,
                        skipTcpPrecheck = true,
                        testUrl = SettingsManager.getDelayTestUrl(true),
                        fallbackTestUrl = null,
                    )
                    if (latency > 0L) reachable.set(true)
                    eventGate.emit(RealPingEvent.Result(guid, latency))
                }
            }.joinAll()
            reachable.get()
        }

        val candidates = guids.distinct()
        if (candidates.isEmpty()) return@coroutineScope
        val tiers = AutoSelectionCostPolicy.partition(candidates, ::isLastResort)
        AutoSelectionBenchmark.mark(
            "cost_tiers",
            "primary=${tiers.primary.size} reserve=${tiers.reserve.size} mode=first_working " +
                "reserve_ids=${tiers.reserve.joinToString(",") { it.take(8) }}",
        )
        if (probeBatch(tiers.primary)) {
            tiers.reserve.forEach { guid -> eventGate.emit(RealPingEvent.Result(guid, -1L)) }
        } else {
            probeBatch(tiers.reserve)
        }
    }

    // Finds the best node by quality. A quick latency probe covers every primary node, or the
    // reserve when no primary answers. Finalists then take repeated latency samples over kept
    // sessions, followed by sequential preview transfers and, for some, full transfers. A
    // validated cache result wins outright once the initial probes are done. Returns null when no
    // winner can be formed.
    internal suspend fun runFastestSelection(
        preferredGuid: String? = null,
        cacheValidation: Deferred<RealPingEvent.Winner?>? = null,
    ): RealPingEvent.Winner? {
        val candidates = guids.distinct()
        if (candidates.isEmpty()) return null
        val tiers = AutoSelectionCostPolicy.partition(candidates, ::isLastResort)
        // The cached node gets priority only if it is a candidate and AutoSelectionCostPolicy lets
        // it be preferred over the reserve split.
        val primaryCacheGuid = preferredGuid
            ?.takeIf { it in candidates }
            ?.takeIf { AutoSelectionCostPolicy.canPrefer(it, tiers) }
        AutoSelectionBenchmark.mark(
            "cost_tiers",
            "primary=${tiers.primary.size} reserve=${tiers.reserve.size} mode=fastest",
        )
        // Progress counts every initial probe plus the latency samples of the finalists.
        val completed = AtomicInteger(0)
        // Example: 10 candidates, finalistCount 3 and latencySampleCount 4 give 10 + 3 × 4 = 22.
        // It is recomputed once the real finalist count is known and grows when full transfers are
        // added.
        var totalSteps = candidates.size +
            candidates.size.coerceAtMost(tuning.finalistCount) * tuning.latencySampleCount
        // The lambda reads totalSteps each time, so later changes to it show up in the following
        // Progress events.
        val progress = {
            eventGate.emit(RealPingEvent.Progress("${completed.incrementAndGet()} / $totalSteps"))
            Unit
        }
        // Finalist sessions stay open across latency rounds and transfers, unlike the initial
        // sessions, which close right after one sample.
        val workerSessions = ConcurrentHashMap<String, TunnelTransferProbe.Session>()
        val provisionalPublished = AtomicBoolean(false)
        primaryCacheGuid?.let { cached ->
            AutoSelectionBenchmark.mark(
                "fast_path_start",
                "guid=$cached hedge_ms=${tuning.preferredCandidateHedgeDelayMillis} " +
                    "attempts=${tuning.preferredCandidateAttempts}",
            )
        }
        // Called for every successful initial probe. provisionalPublished turns true only when
        // tuning allows it and eventGate.emit returns true for the ProvisionalWinner.
        val notifyInitialSuccess: (String, Long) -> Unit = { guid, latency ->
            if (tuning.connectOnFirstSuccess &&
                eventGate.emit(RealPingEvent.ProvisionalWinner(guid, latency))
            ) {
                provisionalPublished.set(true)
                if (guid == primaryCacheGuid) {
                    AutoSelectionBenchmark.mark("fast_path_success", "guid=$guid latency_ms=$latency")
                }
                AutoSelectionBenchmark.mark("provisional_winner", "guid=$guid latency_ms=$latency")
            }
        }

        // Returns a latency for every primary guid, with -1 for failures.
        val initialSessions = openAndMeasureInitialSessions(
            batch = tiers.primary,
            preferredGuid = primaryCacheGuid,
            cacheValidation = cacheValidation,
            onMeasured = { progress() },
            onFirstSuccess = notifyInitialSuccess,
        )

        val quickLatencies = LinkedHashMap<String, Long>()
        quickLatencies.putAll(initialSessions)
        // Reserve nodes are probed only when no primary node answered.
        val finalistPool = if (initialSessions.values.any { it > 0L }) {
            tiers.reserve.forEach { guid ->
                quickLatencies[guid] = -1L
                progress()
            }
            AutoSelectionBenchmark.mark("cost_reserve_skipped", "count=${tiers.reserve.size}")
            tiers.primary
        } else {
            quickLatencies.putAll(
                openAndMeasureInitialSessions(
                    batch = tiers.reserve,
                    preferredGuid = primaryCacheGuid,
                    cacheValidation = cacheValidation,
                    onMeasured = { progress() },
                    onFirstSuccess = notifyInitialSuccess,
                ),
            )
            if (tiers.reserve.isNotEmpty()) {
                AutoSelectionBenchmark.mark("cost_reserve_started", "count=${tiers.reserve.size}")
            }
            tiers.reserve
        }
        try {
            AutoSelectionBenchmark.mark(
                "initial_complete",
                "successes=${quickLatencies.values.count { it > 0L }} total=${candidates.size}",
            )

            // A validated cache result ends the method here; the finally block still runs, and
            // workerSessions is empty at this point.
            cacheValidation?.await()?.let { return it }

            // An availability-only cache entry that did not answer is dropped.
            preferredCache
                ?.takeIf { it.availabilityOnly && it.guid == primaryCacheGuid }
                ?.takeIf { (quickLatencies[it.guid] ?: -1L) <= 0L }
                ?.let { cached ->
                    AutoSelectionBenchmark.mark("cache_rejected", "reason=availability guid=${cached.guid}")
                    eventGate.emit(RealPingEvent.CacheRejected)
                }

            // Finalists come only from the tier that was measured. Each carries its quick latency
            // (-1 when missing) and a group key from its remark, capped by finalistCount and
            // distinctNodeCount.
            val finalists = FastestServerSelector.chooseFinalists(
                finalistPool.map { guid ->
                    val config = MmkvManager.decodeServerConfig(guid)
                    FastestServerSelector.InitialProbe(
                        guid,
                        FastestServerSelector.groupKey(guid, config?.remarks.orEmpty()),
                        quickLatencies[guid] ?: -1L,
                    )
                },
                tuning.finalistCount,
                tuning.distinctNodeCount,
            )
            // With no finalist, every candidate is reported with its quick latency or -1 and no
            // winner is returned.
            if (finalists.isEmpty()) {
                candidates.forEach { guid ->
                    eventGate.emit(RealPingEvent.Result(guid, quickLatencies[guid] ?: -1L))
                }
                return null
            } else if (provisionalPublished.get() &&
                tuning.skipRefineWhenOnlyOneFinalist &&
                finalists.size == 1
            ) {
                val guid = finalists.single()
                // A single finalist lacking a quick latency ends the round with null before any
                // Result is emitted.
                val latency = quickLatencies[guid] ?: return null
                candidates.forEach { eventGuid ->
                    eventGate.emit(RealPingEvent.Result(eventGuid, quickLatencies[eventGuid] ?: -1L))
                }
                AutoSelectionBenchmark.mark(
                    "refine_skipped",
                    "reason=single_finalist guid=$guid latency_ms=$latency",
                )
                return RealPingEvent.Winner(
                    guid = guid,
                    delayMillis = latency,
                    scoreMillis = latency,
                )
            }

            if (provisionalPublished.get() && tuning.refineDelayMillis > 0L) {
                // The wait never exceeds the remaining round budget.
                AutoSelectionBenchmark.mark(
                    "refine_wait",
                    "delay_ms=${tuning.refineDelayMillis} finalists=${finalists.size}",
                )
                delay(minOf(tuning.refineDelayMillis, roundDeadline.remainingMillis()))
            }
            AutoSelectionBenchmark.mark("refine_start", "finalists=${finalists.size}")
            // One deadline shared by every finalist session open.
            val refinementDeadline = roundDeadline.child(tuning.refinementTimeoutMillis)
            // Sessions open in parallel. A finalist whose session fails has no entry, so its later
            // samples are -1 and its transfers null.
            coroutineScope {
                finalists.forEach { guid ->
                    launch {
                        openTrackedTransferSession(guid, refinementDeadline)?.let { workerSessions[guid] = it }
                    }
                }
            }
            totalSteps = candidates.size + finalists.size * tuning.latencySampleCount
            // Each list starts with the quick latency; the rounds below add latencySampleCount - 1
            // more. For example, 3 samples mean 2 extra rounds, so every list ends with 3 entries.
            val latencySamples = finalists
                .associateWith { guid -> mutableListOf(quickLatencies[guid] ?: -1L) }
                .toMutableMap()
            repeat(maxOf(tuning.latencySampleCount - 1, 0)) {
                // Each round completes before the next one starts.
                val round = measureFinalistLatencyRound(
                    batch = finalists,
                    sessions = workerSessions,
                    onMeasured = { progress() },
                )
                finalists.forEach { guid -> latencySamples.getValue(guid).add(round[guid] ?: -1L) }
            }

            // Ranked by a latency-only score, with guid breaking ties, so the stronger candidates
            // are previewed first.
            val quickLatencyWinners = finalists.map { guid ->
                newCandidate(guid, latencySamples, transferDurationMillis = null)
            }.sortedWith(
                compareBy<FastestServerSelector.Candidate> { it.scoreMillis }.thenBy { it.guid },
            )
            val previewTransfers = HashMap<String, TunnelTransferProbe.Result?>()
            val previewCandidates = LinkedHashSet<String>()
            var bestPreview: FastestServerSelector.Candidate? = null
            // Previews run one at a time. When a candidate can no longer change the best preview,
            // it and all later ones are skipped but still counted as progress.
            for ((index, candidate) in quickLatencyWinners.withIndex()) {
                val best = bestPreview
                if (best != null && !FastestServerSelector.canStillAffectPreview(candidate, best)) {
                    repeat(quickLatencyWinners.size - index) { progress() }
                    break
                }
                previewTransfers[candidate.guid] = workerSessions[candidate.guid]
                    ?.measureTransfer(
                        TRANSFER_PROBE_URL,
                        tuning.previewBytes,
                        256 * 1024,
                        tuning.transferTimeoutMillis,
                    )
                previewCandidates += candidate.guid
                progress()
                FastestServerSelector.chooseWinner(
                    listOfNotNull(
                        best,
                        newCandidate(candidate.guid, latencySamples, previewTransfers[candidate.guid]?.durationMillis),
                    ),
                )?.let { bestPreview = it }
            }
            // Covers every finalist. Those not previewed carry a null transfer duration.
            val previewWinners = finalists.map { guid ->
                val preview = previewTransfers[guid]
                newCandidate(guid, latencySamples, preview?.durationMillis)
            }
            logCandidates("${tuning.previewBytes}B preview", previewWinners, previewTransfers)
            // Only previewed finalists can get a full transfer, capped at
            // maxExtendedTransferCandidates.
            val highThroughputFinalists = FastestServerSelector
                .chooseExtendedTransferCandidates(previewWinners.filter { it.guid in previewCandidates })
                .take(tuning.maxExtendedTransferCandidates)
            val winnerCandidates = if (highThroughputFinalists.isEmpty()) {
                previewWinners
            } else {
                totalSteps += highThroughputFinalists.size
                val fullTransfers = HashMap<String, TunnelTransferProbe.Result?>()
                val fullWinners = mutableListOf<FastestServerSelector.Candidate>()
                var bestFull: FastestServerSelector.Candidate? = null
                val ordered = highThroughputFinalists
                    .sortedWith(compareBy<FastestServerSelector.Candidate> { it.scoreMillis }.thenBy { it.guid })
                // Sorted by preview score so an early strong result lets the loop stop once no
                // later candidate can beat it.
                for ((index, candidate) in ordered.withIndex()) {
                    val best = bestFull
                    if (best != null && !FastestServerSelector.canStillBeat(candidate, best)) {
                        repeat(ordered.size - index) { progress() }
                        break
                    }
                    fullTransfers[candidate.guid] = workerSessions[candidate.guid]
                        ?.measureTransfer(
                            TRANSFER_PROBE_URL,
                            tuning.fullTransferBytes,
                            256 * 1024,
                            tuning.transferTimeoutMillis,
                        )
                    progress()
                    val winner = newCandidate(candidate.guid, latencySamples, fullTransfers[candidate.guid]?.durationMillis)
                    fullWinners += winner
                    FastestServerSelector.chooseWinner(listOfNotNull(best, winner))?.let { bestFull = it }
                }
                logCandidates(
                    "${tuning.fullTransferBytes}B confirmation",
                    fullWinners,
                    fullTransfers,
                )
                fullWinners
            }
            // Each candidate's reported latency is its finalist median when it was a finalist,
            // otherwise its quick latency, otherwise -1.
            val previewCandidateByGuid = previewWinners.associateBy { it.guid }
            candidates.forEach { guid ->
                eventGate.emit(
                    RealPingEvent.Result(
                        guid,
                        previewCandidateByGuid[guid]?.medianLatencyMillis
                            ?: quickLatencies[guid] ?: -1L,
                    ),
                )
            }
            // chooseFallback is used only when chooseWinner rejects every candidate; null from
            // both means no winner.
            val chosen = FastestServerSelector.chooseWinner(winnerCandidates)
            val winner = chosen
                ?: FastestServerSelector.chooseFallback(winnerCandidates)
                ?: return null
            LogUtil.i(
                LOG_TAG,
                "Fastest probe winner ${winner.guid}: score=${winner.scoreMillis} " +
                    "fallback=${chosen == null} " +
                    "extended=${highThroughputFinalists.isNotEmpty()}",
            )
            AutoSelectionBenchmark.mark(
                "quality_winner",
                "guid=${winner.guid} latency_ms=${winner.medianLatencyMillis} " +
                    "transfer_ms=${winner.downloadDurationMillis ?: -1L} score_ms=${winner.scoreMillis}",
            )
            return RealPingEvent.Winner(
                guid = winner.guid,
                delayMillis = winner.medianLatencyMillis ?: return null,
                transferDurationMillis = winner.downloadDurationMillis,
                transferBytes = if (highThroughputFinalists.isEmpty()) {
                    tuning.previewBytes
                } else {
                    tuning.fullTransferBytes
                },
                scoreMillis = winner.scoreMillis,
            )
        } finally {
            // Finalist sessions are closed on every exit.
            workerSessions.values.forEach { session -> closeTrackedTransferSession(session) }
        }
    }

    // Launches one coroutine per guid, with the order rotated by roundSequence and the preferred
    // guid passed to the ordering. Each opens a session, takes one latency sample and closes it at
    // once. The returned map holds every batch guid, with -1 where nothing positive was measured.
    private suspend fun openAndMeasureInitialSessions(
        batch: List<String>,
        preferredGuid: String?,
        cacheValidation: Deferred<RealPingEvent.Winner?>?,
        onMeasured: () -> Unit,
        onFirstSuccess: (String, Long) -> Unit,
    ): Map<String, Long> = coroutineScope {
        val results = ConcurrentHashMap<String, Long>()
        val deadline = roundDeadline.child(tuning.initialRoundTimeoutMillis)
        val jobs = ProbeCandidateOrder.forRound(batch, roundSequence, preferredGuid).map { guid ->
            launch {
                // Other candidates give the preferred node a head start.
                if (preferredGuid != null && guid != preferredGuid && cacheValidation != null) {
                    delay(tuning.preferredCandidateHedgeDelayMillis)
                }
                val session = openTrackedTransferSession(guid, deadline)
                val latency = if (session == null) null else try {
                    session.measureLatency(LATENCY_PROBE_URL, tuning.latencyTimeoutMillis)
                } finally {
                    closeTrackedTransferSession(session)
                }
                // Null and zero or negative latencies all become -1.
                val measured = latency?.takeIf { it > 0L } ?: -1L
                results[guid] = measured
                onMeasured()
                if (measured > 0L) onFirstSuccess(guid, measured)
            }
        }
        joinAll(*jobs.toTypedArray())
        batch.associateWith { guid -> results[guid] ?: -1L }
    }

    // Takes one latency sample per finalist over its kept session. The order uses roundSequence +
    // 1, so it differs from the initial pass. Missing sessions or failed samples give -1.
    private suspend fun measureFinalistLatencyRound(
        batch: List<String>,
        sessions: Map<String, TunnelTransferProbe.Session>,
        onMeasured: () -> Unit,
    ): Map<String, Long> = coroutineScope {
        val round = ConcurrentHashMap<String, Long>()
        ProbeCandidateOrder.forRound(batch, roundSequence + 1).map { guid ->
            launch {
                round[guid] = sessions[guid]?.measureLatency(
                    LATENCY_PROBE_URL,
                    tuning.latencyTimeoutMillis,
                ) ?: -1L
                onMeasured()
            }
        }.joinAll()
        batch.associateWith { guid -> round[guid] ?: -1L }
    }

    // latencySamples must contain guid; getValue throws otherwise, so only finalists are passed
    // here.
    private fun newCandidate(
        guid: String,
        latencySamples: Map<String, List<Long>>,
        transferDurationMillis: Long?,
    ) = FastestServerSelector.Candidate(
        guid = guid,
        latenciesMillis = latencySamples.getValue(guid),
        expectedSamples = tuning.latencySampleCount,
        downloadDurationMillis = transferDurationMillis,
    )

    private fun logCandidates(
        stage: String,
        candidates: List<FastestServerSelector.Candidate>,
        transfers: Map<String, TunnelTransferProbe.Result?>,
    ) {
        for (candidate in candidates) {
            val transfer = transfers[candidate.guid]
            LogUtil.i(
                LOG_TAG,
                "Fastest probe $stage candidate ${candidate.guid}: median=${candidate.medianLatencyMillis}ms " +
                    "jitter=${candidate.jitterMillis}ms transfer=${transfer?.durationMillis}ms " +
                    "speed=${transfer?.bytesPerSecond}Bps failures=${candidate.failedLatencySamples} " +
                    "score=${candidate.scoreMillis}",
            )
        }
    }

    // Reports a Result and then a Progress event for each node as it finishes, with the total
    // equal to the batch size. Returns true when at least one node answered.
    private suspend fun runRealPingBatch(
        batch: List<String>,
        skipTcpPrecheck: Boolean,
    ): Boolean {
        val reachableCount = AtomicInteger(0)
        val completed = AtomicInteger(0)
        val total = batch.size
        val testUrl = SettingsManager.getDelayTestUrl()
        val fallbackTestUrl = SettingsManager.getDelayTestUrl(true)

        measureLatencyRound(
            batch = batch,
            skipTcpPrecheck = skipTcpPrecheck,
            testUrl = testUrl,
            fallbackTestUrl = fallbackTestUrl,
        ) { guid, latencyMillis ->
            if (latencyMillis > 0L) reachableCount.incrementAndGet()
            eventGate.emit(RealPingEvent.Result(guid, latencyMillis))
            eventGate.emit(RealPingEvent.Progress("${completed.incrementAndGet()} / $total"))
        }
        return reachableCount.get() > 0
    }

    // Runs one startRealPing per guid in parallel and stores results under resultsLock. A guid
    // whose coroutine stopped before storing is filled with -1 afterwards and passed to
    // onMeasured. The returned map covers the whole batch.
    private suspend fun measureLatencyRound(
        batch: List<String>,
        skipTcpPrecheck: Boolean,
        testUrl: String,
        fallbackTestUrl: String? = null,
        onMeasured: (guid: String, latencyMillis: Long) -> Unit,
    ): Map<String, Long> = coroutineScope {
        val resultsLock = Any()
        val results = mutableMapOf<String, Long>()

        batch.map { guid ->
            launch {
                val latencyMillis = startRealPing(
                    guid = guid,
                    skipTcpPrecheck = skipTcpPrecheck,
                    testUrl = testUrl,
                    fallbackTestUrl = fallbackTestUrl,
                )
                // A result that arrives after cancellation is dropped instead of being reported.
                if (!isActive) return@launch
                synchronized(resultsLock) { results[guid] = latencyMillis }
                onMeasured(guid, latencyMillis)
            }
        }.joinAll()
        batch
            .filter {
                synchronized(resultsLock) { !results.containsKey(it) }
            }
            .forEach { guid ->
                synchronized(resultsLock) { results[guid] = -1L }
                onMeasured(guid, -1L)
            }
        synchronized(resultsLock) { batch.associateWith { results[it] ?: -1L } }
    }

    // Detaching comes first. That way no new session is accepted and the cancel check given to
    // open sessions already sees it, before the job is cancelled and the detached sessions and
    // dispatcher are closed.
    fun cancel() {
        val sessions = detachTransferSessions()
        eventGate.cancel()
        job.cancel()
        closeTransferSessions(sessions)
        closeDispatcher()
    }

    // Called from start's finally block. When cancel already ran, detach returns an empty list, so
    // no session is closed twice.
    private fun close() {
        closeTransferSessions(detachTransferSessions())
        closeDispatcher()
    }

    // Closing twice, once from cancel and once from close, is tolerated because any exception is
    // swallowed.
    private fun closeDispatcher() {
        // Closing the dispatcher is best effort.
        runCatching { dispatcher.close() }
    }

    // The cancel check passed to TunnelTransferProbe.open returns true once the job is cancelled
    // or sessions are detached. If detach happens after open but before registration, the new
    // session is closed here and null is returned.
    internal fun openTrackedTransferSession(
        guid: String,
        deadline: ProbeDeadline = roundDeadline.child(tuning.candidateTimeoutMillis),
    ): TunnelTransferProbe.Session? {
        val session = TunnelTransferProbe.open(
            context,
            guid,
            deadline,
            { !job.isActive || synchronized(transferSessionLock) { !acceptingTransferSessions } },
        ) ?: return null
        val accepted = synchronized(transferSessionLock) {
            if (acceptingTransferSessions) {
                activeTransferSessions += session
                true
            } else false
        }
        if (!accepted) {
            session.close()
            return null
        }
        return session
    }

    // Closes only sessions still registered. A session already taken by detachTransferSessions is
    // left for closeTransferSessions, so each session is closed once.
    internal fun closeTrackedTransferSession(session: TunnelTransferProbe.Session) {
        val removed = synchronized(transferSessionLock) { activeTransferSessions.remove(session) }
        if (removed) session.close()
    }

    // Stops acceptance and hands over every open session in one locked step, leaving the set
    // empty.
    internal fun detachTransferSessions(): List<TunnelTransferProbe.Session> =
        synchronized(transferSessionLock) {
            acceptingTransferSessions = false
            activeTransferSessions.toList().also { activeTransferSessions.clear() }
        }

    internal fun closeTransferSessions(sessions: List<TunnelTransferProbe.Session>) {
        // Every session is prepared for closing before any of them is finished.
        sessions.forEach { it.prepareClose() }
        sessions.forEach { it.finishClose() }
    }

    /**
     * @return The measured latency, or -1 when the node could not be measured.
     */
    internal fun startRealPing(
        guid: String,
        skipTcpPrecheck: Boolean,
        testUrl: String,
        fallbackTestUrl: String? = "https://probe-host.example/probe/204",
    ): Long {
        // The precheck is skipped when asked, and a failing precheck reports -1 without opening a
        // session.
        if (!skipTcpPrecheck && !passesTcpPrecheck(guid)) return -1L
        // Counted from now, not from roundDeadline: a manual round has no overall budget, so a node
        // queued past the selection timeout is still measured rather than reported as -1.
        val session = openTrackedTransferSession(guid, ProbeDeadline.after(tuning.candidateTimeoutMillis)) ?: return -1L
        // The fallback URL is tried only when the first measurement gives null and the fallback
        // differs from testUrl; otherwise the result is -1.
        return try {
            session.measureLatency(testUrl, tuning.latencyTimeoutMillis)
                ?: fallbackTestUrl
                    ?.takeIf { it != testUrl }
                    ?.let { session.measureLatency(it, tuning.latencyTimeoutMillis) }
                ?: -1L
        } finally {
            closeTrackedTransferSession(session)
        }
    }

    // Classifies reserve-tier nodes for AutoSelectionCostPolicy.partition and canPrefer.
    internal fun isLastResort(guid: String): Boolean =
        ReserveTierPolicy.isReserve(guid)

    // A missing config fails. Complex types, HYSTERIA2, configs without a server or numeric port,
    // and hosts that are not pure IP addresses all pass without a connection. Only a plain IP host
    // is tested by a TCP connect, and any time above -1 passes.
    private fun passesTcpPrecheck(guid: String): Boolean {
        val config = MmkvManager.decodeServerConfig(guid) ?: return false
        if (config.configType.isComplexType() || config.configType == EConfigType.HYSTERIA2) return true
        if (!config.server.isNotNullEmpty() || config.serverPort?.toIntOrNull() == null) return true
        val host = config.server.orEmpty()
        if (!Utils.isPureIpAddress(host)) return true
        return SpeedtestManager.socketConnectTime(
            host,
            config.serverPort.orEmpty().toInt(),
            tuning.tcpPrecheckTimeoutMillis,
        ) > -1L
    }

    // Result of one availability pass: who answered, who started the tunnel early, and the
    // latencies that were measured.
    private data class Availability(
        val responders: List<String>,
        val earlyStartGuid: String?,
        val latencies: Map<String, Long>
    )

    private companion object {
        // Shared across worker instances.
        val selectionSequence = AtomicInteger(0)
        /**
         * Starts at a random value, so the rotation of download rounds is not the same each time
         * the process starts.
         */
        val downloadSequence = AtomicInteger(Random.nextInt())

        const val LOG_TAG = "com.example.vpnclient"
        const val LATENCY_PROBE_URL = "https://edge.probe-host.example/probe/204"
        const val TRANSFER_PROBE_URL = "https://edge.probe-host.example/probe/256k.bin"
    }
}
