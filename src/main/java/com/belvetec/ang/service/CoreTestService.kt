/*
 * Runs server measurements in a started Android service and, for automatic selection, connects the
 * VPN to the winning server. onStartCommand decodes a TestServiceMessage, falling back to the
 * recoverable request stored by MmkvManager. handleMeasureStart checks the message against the
 * persisted request id and country scope, and startMeasureWorker builds a RealPingWorkerService
 * whose events come back through handleWorkerEvent. An automatic run keeps its state in service
 * fields (autoConnectRunning, activeAutomaticRequestId, autoSelectionRequest, the network tracker
 * and the backoff); finishActiveAutomaticSelection, cancelAutomaticSelection and
 * handleMeasureCancel clear that state before the service stops. Top-level functions hold the
 * decision rules for cancelling, admission and retry.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.CoreServiceManager.MSG_CANCEL_SELECTION
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.enums.NotificationChannelType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.location.VpnConnectionLocationResolver
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.NotificationHelper
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Background service that runs server measurements and automatic server selection.
 *
 * Manual measurements only report their results to the UI. Automatic selection also
 * connects the VPN to the winner, waits for a usable physical network when none is
 * available and retries with backoff after failures.
 */
class CoreTestService : Service() {
    /**
     * Pairs the key the network tracker compares (network handle plus transport storage key) with
     * the physical type that picks the tuning and the per-network storage slots. Built only by
     * physicalNetworkCandidate.
     */
    internal data class PhysicalNetworkSnapshot(
        val key: AutoSelectionNetworkKey,
        val type: NetworkMonitor.PhysicalNetworkType
    )

    /**
     * Mutable state of one worker run, shared by handleWorkerEvent, recordConnectOutcome,
     * connectWithRankFallback and the rank watch. provisionalDelayMillis stays -1 until a
     * provisional winner sets it. rankFallbacks is consumed from the front. deferredFinish holds a
     * Finish whose handling waits while rankWatch is set.
     */
    internal data class AutoConnectState(
        val networkKey: AutoSelectionNetworkKey?,
        val networkType: NetworkMonitor.PhysicalNetworkType?,
        val candidateFingerprint: String,
        val tuning: AutoSelectionTuning,
        val hadLiveVpnAtStart: Boolean,
        val serviceStartId: Int,
        var connected: Boolean = false,
        var fatalConnectFailure: Boolean = false,
        var terminalStatus: String? = null,
        var provisionalGuid: String? = null,
        var provisionalDelayMillis: Long = -1,
        val rankFallbacks: ArrayDeque<String> = ArrayDeque(),
        var rankWatch: Runnable? = null,
        var deferredFinish: (() -> Unit)? = null
    )

    /**
     * Every worker started and not yet removed. The service stops only when this list is empty,
     * and it is iterated through a toList copy when cancelling.
     */
    private val activeWorkers = Collections.synchronizedList(mutableListOf<RealPingWorkerService>())
    /**
     * The single automatic worker. Manual workers live only in activeWorkers. A new request, a
     * network change or a cancel replaces or cancels this one.
     */
    private var activeAutomaticWorker: RealPingWorkerService? = null
    /**
     * Highest startId delivered so far. stopSelfResult with it is ignored by the system if a later
     * start command has been issued since.
     */
    private var latestDeliveredStartId = 0
    /**
     * Lets cancelPendingRecovery end the rank watch without holding the AutoConnectState that owns
     * it.
     */
    private var activeRankWatchState: AutoConnectState? = null
    /**
     * Non-null while waiting for a physical network. It also guards waitForPhysicalNetwork, so
     * that at most one wait callback is registered.
     */
    private var pendingNetworkStart: PendingNetworkStart? = null
    /**
     * A message together with the startId it arrived with, so a delayed start can later be stopped
     * or restarted under that id.
     */
    internal data class PendingNetworkStart(val message: TestServiceMessage, val startId: Int)

    /**
     * Callback registered only while pendingNetworkStart is waiting. stopWaitingForNetwork
     * unregisters it.
     */
    private var waitingNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Pending backoff retry posted on mainHandler. It is removed before any new worker or retry is
     * scheduled, so that two retries never run at once.
     */
    private var reconnectCallback: Runnable? = null
    /**
     * Volatile because the companion reads it through activeInstance, possibly from threads other
     * than the main one.
     */
    @Volatile
    internal var autoConnectRunning = false
    /**
     * Request id owned by the running automatic selection. setAutomaticSelectionInProgress(false)
     * clears it after finishing that id in storage.
     */
    internal var activeAutomaticRequestId: String? = null
    /**
     * Whether a VPN core was active when the request was admitted. The default preserveExistingVpn
     * arguments and the cancel decision read it.
     */
    private var activeAutomaticHadLiveVpnAtRequest: Boolean? = null
    /**
     * Set once a connect by this selector succeeded. The network-change policy uses it to choose
     * between a hand-off and a restart.
     */
    internal var activeAutomaticVpnCommitted = false
    /**
     * Message and startId of the admitted automatic request. The network watcher and the restart
     * paths reuse it.
     */
    internal var autoSelectionRequest: PendingNetworkStart? = null
    /**
     * Coroutine running refreshAfterFailure. While it is active, neither startMeasureWorker nor
     * refreshAndScheduleReconnect starts new work.
     */
    internal var refreshAfterFailureJob: Job? = null
    private var selectionNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Pending debounced network recheck, replaced on every callback burst.
     */
    private var selectionNetworkDebounce: Runnable? = null
    /**
     * Incremented for each refresh and by cancelPendingRecovery. A coroutine whose captured value
     * no longer matches returns without doing anything.
     */
    internal var refreshGeneration = 0L
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every AUTO_SELECTION_HEARTBEAT_MS while MmkvManager still accepts the active
     * request id as current. Once the mark fails, or the run ends, no new post is made, so the
     * loop stops by itself.
     */
    private val autoSelectionHeartbeat = object : Runnable {
        override fun run() {
            val requestId = activeAutomaticRequestId
            if (!autoConnectRunning || requestId == null) return
            if (MmkvManager.markAutoSelectionInProgressIfCurrent(requestId)) {
                mainHandler.postDelayed(this, AUTO_SELECTION_HEARTBEAT_MS)
            }
        }
    }
    /**
     * Issues the network generation of each automatic worker. Events and retries carrying an older
     * generation are dropped.
     */
    internal val selectionNetworkTracker = AutoSelectionNetworkTracker()
    /**
     * Supplies growing retry delays. It is reset on admission, on a winner and whenever a run ends
     * or restarts.
     */
    internal val reconnectBackoff = AutoSelectionReconnectBackoff()
    /**
     * Scope for failure refreshes on the main dispatcher. SupervisorJob keeps one failed coroutine
     * from cancelling the scope, and onDestroy cancels all of it.
     */
    private val recoveryScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guids whose profile failed to connect as invalid. They are filtered out of automatic
     * candidates and cleared at each new automatic admission.
     */
    internal val invalidCandidateGuids = mutableSetOf<String>()

    /**
     * activeInstance is published here so the companion's cancel functions can reach this
     * instance. The core environment is initialised before any worker is created.
     */
    override fun onCreate() {
        super.onCreate()
        activeInstance = this
        CoreNativeManager.initCoreEnv(this)
    }

    override fun onDestroy() {
        // The recovery scope is cancelled first, so no coroutine can start a worker while teardown
        // proceeds.
        recoveryScope.cancel()
        if (activeInstance === this) activeInstance = null
        LogUtil.i("com.fluffytunnel.android", "CoreTestService is being destroyed, cancelling ${activeWorkers.size} active workers")
        // Cancels a copy of the list, then clears it, so nothing is left for any later Finish to
        // remove.
        activeWorkers.toList().forEach { it.cancel() }
        activeWorkers.clear()
        activeAutomaticWorker = null
        // Drops every runnable on the main handler at once: heartbeat, rank watch ticks, debounce,
        // reconnect and any posted worker events.
        mainHandler.removeCallbacksAndMessages(null)
        stopWaitingForNetwork()
        stopSelectionNetworkWatcher()
        autoConnectRunning = false
        selectionNetworkTracker.invalidate()
        reconnectBackoff.reset()
        stopAutoSelectionHeartbeat()
        activeAutomaticRequestId = null
        activeAutomaticHadLiveVpnAtRequest = null
        activeAutomaticVpnCommitted = false
        NotificationHelper.stopForeground(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread for each start. Automatic requests are admitted or rejected against
     * the persisted scope before dispatch, and the return value tells the system whether to
     * redeliver the intent if the process dies.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // maxOf keeps the highest id, so the stop check always targets the latest delivered start.
        latestDeliveredStartId = maxOf(latestDeliveredStartId, startId)
        // Without an intent or a readable "content" extra, the stored recoverable automatic
        // request is used. If there is none either, the start is stopped at once.
        val message =
            (if (intent != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getSerializableExtra(
                        "content",
                        TestServiceMessage::class.java
                    )
                } else {
                    intent.getSerializableExtra("content") as? TestServiceMessage
                }
            } else {
                null
            }) ?: MmkvManager.getRecoverableAutoSelectionRequest()
        if (message == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Pre-admission for automatic measure starts. An obsolete scope stops the service only
        // when no automatic run is active and no worker exists, so a start that is dropped cannot
        // stop live work.
        if (message.autoConnect && message.key == 7) {
            val scopeIsCurrent = isRequestedScopeCurrent(message)
            val requestAlreadyRunning = autoConnectRunning
            if (!scopeIsCurrent) {
                if (!requestAlreadyRunning && activeWorkers.isEmpty()) stopSelf(startId)
                return START_NOT_STICKY
            }
            // A new request id, or no running selection, is persisted as the desired request, and
            // the VPN service is prepared for a background connect when no CoreVpnService is
            // attached.
            if (!requestAlreadyRunning || activeAutomaticRequestId != message.automaticRequestId) {
                MmkvManager.saveAutoSelectionRequest(message)
                val service = CoreServiceManager.getAttachedServiceControl()?.service
                if (service !is CoreVpnService) {
                    CoreServiceManager.prepareVpnServiceForBackgroundConnect(
                        this,
                        message.automaticRequestId
                    )
                }
            } else {
                // The same request id is already running: only its in-progress mark is refreshed,
                // and no second worker is started.
                MmkvManager.markAutoSelectionInProgressIfCurrent(message.automaticRequestId)
                return START_REDELIVER_INTENT
            }
        }

        // Any key other than the measure start and the selection cancel leaves foreground and
        // stops this start id.
        when (message.key) {
            7 -> handleMeasureStart(message, startId)
            MSG_CANCEL_SELECTION -> handleMeasureCancel()
            else -> {
                NotificationHelper.stopForeground(this)
                stopSelf(startId)
            }
        }
        // Only a current automatic request asks the system to redeliver its intent after a kill;
        // manual runs are not restarted.
        return if (message.autoConnect && isRequestedScopeCurrent(message)) {
            START_REDELIVER_INTENT
        } else {
            START_NOT_STICKY
        }
    }

    /**
     * For automatic requests, the request id is first checked against the persisted desired id and
     * then against the country scope; any previous automatic run is replaced, the run state is
     * reset and marked in progress, and the network watcher starts. Manual requests skip all of
     * this. Both then enter the foreground and start a worker.
     */
    private fun handleMeasureStart(
        message: TestServiceMessage,
        startId: Int
    ) {
        LogUtil.i("com.fluffytunnel.android", "CoreTestService starting worker   subscription ${message.subscriptionId}")
        AutoSelectionBenchmark.mark(
            "selection_request",
            "candidates=${message.serverGuids.distinct().size} scope=${message.automaticScopeId}"
        )
        // A request that storage no longer names as desired is dropped. The service stops only if
        // nothing else runs.
        if (message.autoConnect) {
            if (!automaticSelectionRequestIsCurrent(
                    message.automaticRequestId,
                    MmkvManager.getAutoSelectionRequestId()
                )
            ) {
                LogUtil.i("com.fluffytunnel.android", "Ignoring obsolete automatic selection start")
                if (!autoConnectRunning && activeWorkers.isEmpty()) stopCoreTestServiceIfNoNewRequest()
                return
            }
            // The scope is obsolete: the request is claimed as active just long enough for
            // finishActiveAutomaticSelection to finish it in storage. Only when that succeeds is
            // the -2 status reported and the service stopped.
            if (!isRequestedCountryScopeCurrent(message)) {
                LogUtil.i("com.fluffytunnel.android", "Rejecting automatic selection for an obsolete country scope")
                replaceAutomaticSelectionRequest()
                activeAutomaticRequestId = message.automaticRequestId
                activeAutomaticHadLiveVpnAtRequest = CoreServiceManager.isServiceLifecycleActive()
                activeAutomaticVpnCommitted = false
                autoConnectRunning = true
                // Captured before the finish, because finishActiveAutomaticSelection clears
                // activeAutomaticHadLiveVpnAtRequest; a VPN that was live before the request is
                // left running.
                val keepExistingVpn = activeAutomaticHadLiveVpnAtRequest == true
                if (finishActiveAutomaticSelection()) {
                    sendMeasureUi(
                        message,
                        74,
                        "-2"
                    )
                    if (!keepExistingVpn) stopPreparedVpnService()
                    stopCoreTestServiceIfNoNewRequest()
                }
                return
            }
            // requestedScopeCurrent is passed as true, so an already running automatic run is
            // replaced, and without one a new run starts.
            when (
                automaticSelectionWorkerAdmission(
                    workerActive = autoConnectRunning,
                    requestedScopeCurrent = true
                )
            ) {
                AutomaticSelectionWorkerAdmission.IGNORE_OBSOLETE -> {
                    LogUtil.i("com.fluffytunnel.android", "Ignoring automatic selection request for an obsolete country scope")
                    return
                }
                AutomaticSelectionWorkerAdmission.REPLACE -> replaceAutomaticSelectionRequest()
                AutomaticSelectionWorkerAdmission.START -> Unit
            }
            // Whether the core was live before any connect by this run. Tuning, the stop-VPN
            // policy and the cancel decision read it later.
            val hadLiveVpnAtRequest = CoreServiceManager.isServiceLifecycleActive()
            // Profiles that failed in an earlier request get another chance in this one.
            invalidCandidateGuids.clear()
            autoConnectRunning = true
            activeAutomaticRequestId = message.automaticRequestId
            activeAutomaticHadLiveVpnAtRequest = hadLiveVpnAtRequest
            activeAutomaticVpnCommitted = false
            autoSelectionRequest = PendingNetworkStart(message, startId)
            reconnectBackoff.reset()
            // Marking fails when storage no longer treats this id as current, for example after a
            // cancel that arrived in between. Every field set above is rolled back, and the start
            // id is stopped if no worker remains.
            if (!setAutomaticSelectionInProgress(true)) {
                LogUtil.i("com.fluffytunnel.android", "Automatic selection was cancelled during admission")
                autoConnectRunning = false
                activeAutomaticRequestId = null
                activeAutomaticHadLiveVpnAtRequest = null
                activeAutomaticVpnCommitted = false
                autoSelectionRequest = null
                if (activeWorkers.isEmpty()) stopSelfResult(startId)
                return
            }
            ensureSelectionNetworkWatcher()
        }

        // The foreground notification is posted before the worker starts, for manual and automatic
        // runs alike.
        NotificationHelper.startForeground(
            this,
            NotificationChannelType.CORE_TEST,
            getString(R.string.app_name),
            getString(R.string.title_real_ping_all_server)
        )

        startMeasureWorker(message, startId)
    }

    /**
     * Builds the candidate list, tuning, cache hints and network generation, then starts one
     * RealPingWorkerService. Callers are handleMeasureStart, backoff retries, resumption after a
     * network wait and network-change restarts; any of them may instead end up waiting for a
     * network or scheduling a refresh.
     */
    internal fun startMeasureWorker(message: TestServiceMessage, startId: Int) {
        if (message.autoConnect && !isRequestedScopeCurrent(message)) {
            LogUtil.i("com.fluffytunnel.android", "Ignoring obsolete automatic selection request")
            return
        }

        // A pending backoff retry is cancelled, so a start from another path cannot be followed by
        // a second start from the retry.
        reconnectCallback?.let { mainHandler.removeCallbacks(it) }
        reconnectCallback = null

        // While a failure refresh is still running, no worker is started here.
        if (refreshAfterFailureJob?.isActive == true) return

        // Automatic runs take the resolver's locations for the subscription and scope (a blank
        // scope becomes null). Manual runs use the explicit guids, else the subscription's list,
        // else every server. Invalid guids are removed only for automatic runs.
        val candidateGuids = if (message.autoConnect) {
            VpnConnectionLocationResolver
                .automaticSelectionLocations(
                    VpnConnectionLocationResolver.allLocations(message.subscriptionId),
                    message.automaticScopeId.takeIf { it.isNotBlank() }
                )
                .map { it.guid }
        } else {
            when {
                message.serverGuids.isNotEmpty() -> message.serverGuids
                message.subscriptionId.isNotEmpty() -> MmkvManager.decodeServerList(message.subscriptionId)
                else -> MmkvManager.decodeAllServerList()
            }
        }.filterNot { message.autoConnect && it in invalidCandidateGuids }
        // Only an automatic run carries the captured live-VPN flag into tuning and the Finish
        // policies.
        val hadLiveVpnAtRequest = message.autoConnect && activeAutomaticHadLiveVpnAtRequest == true
        // Manual runs get no snapshot, so their network type is null and their tuning is
        // AutoSelectionTunings.current(null).
        val networkSnapshot = currentPhysicalNetworkSnapshot().takeIf { message.autoConnect }
        // An automatic run without a usable physical network invalidates the tracker, so events
        // tied to the old network are dropped, and waits for a network instead of measuring.
        if (message.autoConnect && networkSnapshot == null) {
            selectionNetworkTracker.invalidate()
            waitForPhysicalNetwork(message, startId)
            return
        }
        // A network exists now, so any earlier wait and its callback are released.
        stopWaitingForNetwork()

        if (candidateGuids.isNotEmpty()) {
            val networkType = networkSnapshot?.type
            val connectTuning = if (message.autoConnect) {
                AutoSelectionTunings.automaticConnection(networkType, hadLiveVpnAtRequest)
            } else {
                AutoSelectionTunings.current(networkType)
            }
            // Manual runs and download-speed mode keep the list order without duplicates. Other
            // automatic modes put the last successful server first and reserve servers last.
            val orderedCandidateGuids =
                if (!message.autoConnect || connectTuning.selectionMode == RealPingWorkerService.SelectionMode.DOWNLOAD_SPEED) {
                    candidateGuids.distinct()
                } else {
                    orderedAutomaticCandidates(candidateGuids, networkType, connectTuning)
                }
            // Each automatic worker gets a fresh generation for its network key. Manual workers
            // use 0, which is never checked because every generation check also requires
            // autoConnect.
            val workerGeneration = if (message.autoConnect) {
                selectionNetworkTracker.start(requireNotNull(networkSnapshot).key)
            } else {
                0L
            }
            // Splits candidates into primary and reserve tiers; both the cache and the history
            // hint are accepted only when AutoSelectionCostPolicy.canPrefer allows their guid.
            val selectionCosts = AutoSelectionCostPolicy.partition(orderedCandidateGuids) { guid ->
                ReserveTierPolicy.isReserve(guid)
            }
            // The discriminator passed to the fingerprint is a membership test on the reserve set.
            val cacheDiscriminator = selectionCosts.reserve.toHashSet().let { reserveGuids ->
                reserveGuids::contains
            }
            // The tuning profile id and the reserve split form one policy string. The same string
            // feeds the stored fingerprint and the cache lookup.
            val policyFingerprint =
                "${connectTuning.profileId}|${
                    AutoSelectionCostPolicy.fingerprintDiscriminator(
                        orderedCandidateGuids,
                        cacheDiscriminator
                    )
                }"
            val candidateFingerprint = AutoSelectionCachePolicy.fingerprint(
                orderedCandidateGuids,
                policyFingerprint
            )
            // The stored cache is read only with a known network type and cache enabled. A usable
            // entry whose guid the cost policy will not prefer is discarded.
            val initialCache = if (networkType != null && connectTuning.cacheEnabled) {
                AutoSelectionCachePolicy.usableEntry(
                    MmkvManager.getAutoSelectionCache(networkType.storageKey),
                    orderedCandidateGuids,
                    System.currentTimeMillis(),
                    1_800_000L,
                    policyFingerprint
                )
                    ?.takeIf { AutoSelectionCostPolicy.canPrefer(it.guid, selectionCosts) }
            } else {
                null
            }
            // The last successful server for this network type becomes a history hint, under the
            // same cost check as the cache.
            val initialFallback = if (networkType != null && connectTuning.historyEnabled) {
                MmkvManager.getLastSuccessfulServer(networkType.storageKey)
                    ?.takeIf { AutoSelectionCostPolicy.canPrefer(it, selectionCosts) }
            } else {
                null
            }
            // serviceStartId keeps the start id of this run, so a retry after Finish reuses it.
            val autoConnectState = AutoConnectState(
                networkKey = networkSnapshot?.key,
                networkType = networkType,
                candidateFingerprint = candidateFingerprint,
                tuning = connectTuning,
                hadLiveVpnAtStart = hadLiveVpnAtRequest,
                serviceStartId = startId
            )
            val networkName = networkType?.storageKey ?: "unknown"
            AutoSelectionBenchmark.mark(
                "selection_start",
                "network=$networkName candidates=${orderedCandidateGuids.size} " +
                    "primary=${selectionCosts.primary.size} reserve=${selectionCosts.reserve.size} " +
                    "parallel=${connectTuning.pingParallelism}"
            )
            // lateinit lets the event callback refer to the worker that is being constructed, so
            // removeWorker can remove exactly this instance.
            lateinit var worker: RealPingWorkerService
            worker = RealPingWorkerService(
                context = this,
                guids = orderedCandidateGuids,
                requestedParallelism = if (message.autoConnect) connectTuning.pingParallelism else message.parallelism,
                selectionMode = if (message.autoConnect) {
                    connectTuning.selectionMode
                } else {
                    RealPingWorkerService.SelectionMode.REAL_PING
                },
                preferredCache = initialCache,
                preferredHistoryGuid = initialFallback,
                tuning = connectTuning,
                reliabilityScope = networkType?.takeIf { message.autoConnect }?.storageKey,
                // A selection started under a running VPN starts from the server it carries.
                runningGuid = CoreServiceManager.getRunningServerGuid()?.takeIf { message.autoConnect }
            ) { event ->
                if (message.autoConnect || event is RealPingEvent.Finish) {
                    mainHandler.post {
                        handleWorkerEvent(
                            event,
                            message,
                            autoConnectState,
                            workerGeneration
                        ) { removeWorker(worker, message.autoConnect) }
                    }
                } else {
                    handleWorkerEvent(
                        event,
                        message,
                        autoConnectState,
                        workerGeneration
                    ) { removeWorker(worker, message.autoConnect) }
                }
            }
            // Registered before start(), so removeWorker and the emptiness checks already see it
            // when its first event arrives.
            activeWorkers.add(worker)
            if (message.autoConnect) activeAutomaticWorker = worker
            worker.start()
        } else {
            // With no candidates, an automatic run with reconnect enabled refreshes and retries;
            // anything else ends through finishService.
            if (message.autoConnect && shouldKeepReconnecting()) {
                refreshAndScheduleReconnect(message, startId)
            } else {
                finishService(startId)
            }
        }
    }

    /**
     * Handles every worker event. It first drops automatic events from an obsolete scope or
     * network generation, letting only their Finish remove the worker. It then reports progress
     * and results, connects the VPN on provisional and final winners inside a storage commit
     * claim, and on Finish chooses between retry, stop and report.
     */
    private fun handleWorkerEvent(
        event: RealPingEvent,
        message: TestServiceMessage,
        autoConnectState: AutoConnectState,
        workerGeneration: Long,
        onWorkerDone: () -> Unit
    ) {
        // Events from an obsolete scope are dropped; their Finish only removes the worker and
        // stops the service once nothing is running.
        if (message.autoConnect && !isRequestedScopeCurrent(message)) {
            if (event is RealPingEvent.Finish) {
                onWorkerDone()
                if (!autoConnectRunning && activeWorkers.isEmpty()) {
                    stopCoreTestServiceIfNoNewRequest()
                }
            }
            return
        }
        // Events from a network generation that has been replaced are dropped in the same way,
        // ending through finishService(0) when idle.
        if (message.autoConnect && !selectionNetworkTracker.isCurrent(workerGeneration)) {
            if (event is RealPingEvent.Finish) {
                onWorkerDone()
                if (!autoConnectRunning && activeWorkers.isEmpty()) finishService(0)
            }
            return
        }
        when (event) {
            is RealPingEvent.Progress -> {
                // Once an automatic run has connected, progress stops reaching the notification
                // and the UI.
                if (!message.autoConnect || !autoConnectState.connected) {
                    NotificationHelper.updateNotification(
                        NotificationChannelType.CORE_TEST,
                        this,
                        getString(R.string.connection_runing_task_left, event.text)
                    )
                    sendMeasureUi(message, 73, event.text)
                }
            }

            is RealPingEvent.Result -> {
                MmkvManager.encodeServerTestDelayMillis(event.guid, event.delayMillis)
                MessageUtil.sendMsg2UI(this, 72, event.guid)
            }
            // The worker rejected the cached winner, so the cache for this network type is deleted
            // and is not offered again.
            RealPingEvent.CacheRejected -> {
                autoConnectState.networkType?.let {
                    MmkvManager.removeAutoSelectionCache(it.storageKey)
                }
            }

            is RealPingEvent.ProvisionalWinner -> {
                // The scope is checked again because this handler may run after a posted delay.
                if (message.autoConnect && !isRequestedScopeCurrent(message)) return
                // The winner came from a network other than the current one, so the network-change
                // policy decides between a hand-off and a restart instead of a connect.
                if (
                    message.autoConnect &&
                    autoConnectState.networkKey != currentPhysicalNetworkSnapshot(autoConnectState.networkKey)?.key
                ) {
                    handleSelectionNetworkChange()
                    return
                }
                autoConnectState.provisionalGuid = event.guid
                autoConnectState.provisionalDelayMillis = event.delayMillis
                MmkvManager.encodeServerTestDelayMillis(event.guid, event.delayMillis)
                sendMeasureUi(message, 75, event.guid)
                if (message.autoConnect && !autoConnectState.connected) {
                    AutoSelectionBenchmark.mark(
                        "vpn_start_requested",
                        "kind=provisional guid=${event.guid} latency_ms=${event.delayMillis}"
                    )
                    // Connecting requires a commit token from storage for this request id. Without
                    // one, the handler returns without connecting.
                    val commitToken = MmkvManager.claimAutoSelectionVpnCommit(
                        message.automaticRequestId
                    ) ?: return
                    // A thrown exception counts as RETRYABLE_FAILURE, so the commit is closed as
                    // failed and the state is left unconnected.
                    val outcome = runCatching {
                        connectFastestServer(event.guid)
                    }.onFailure {
                        LogUtil.e(
                            "com.fluffytunnel.android",
                            "Automatic provisional VPN start failed",
                            it
                        )
                    }.getOrDefault(AutomaticVpnConnectOutcome.RETRYABLE_FAILURE)
                    // The commit is marked successful only for CONNECTED.
                    MmkvManager.completeAutoSelectionVpnCommit(
                        message.automaticRequestId,
                        commitToken,
                        outcome == AutomaticVpnConnectOutcome.CONNECTED
                    )
                    recordConnectOutcome(autoConnectState, event.guid, outcome)
                }
            }

            is RealPingEvent.Winner -> {
                if (message.autoConnect && !isRequestedScopeCurrent(message)) {
                    LogUtil.i("com.fluffytunnel.android", "Ignoring automatic winner from an obsolete country scope")
                    return
                }
                if (
                    message.autoConnect &&
                    autoConnectState.networkKey != currentPhysicalNetworkSnapshot(autoConnectState.networkKey)?.key
                ) {
                    LogUtil.i(
                        "com.fluffytunnel.android",
                        "Ignoring automatic winner from an obsolete physical network"
                    )
                    handleSelectionNetworkChange()
                    return
                }
                // A winner proves the network works, so the retry delays start again from the
                // beginning.
                if (message.autoConnect) reconnectBackoff.reset()
                event.delayMillis?.let {
                    MmkvManager.encodeServerTestDelayMillis(event.guid, it)
                }
                // The cache is written only for automatic winners with a latency that were not
                // already validated from cache, and only after a measured transfer or as an
                // availability-only result.
                val hasTransferDuration = (event.transferDurationMillis ?: 0L) > 0L
                if (
                    message.autoConnect &&
                    event.delayMillis != null &&
                    !event.cacheValidated &&
                    (hasTransferDuration || event.availabilityOnlyCache)
                ) {
                    autoConnectState.networkType?.let { networkType ->
                        MmkvManager.setAutoSelectionCache(
                            networkType.storageKey,
                            AutoSelectionCacheEntry(
                                guid = event.guid,
                                savedAtEpochMillis = System.currentTimeMillis(),
                                candidateFingerprint = autoConnectState.candidateFingerprint,
                                medianLatencyMillis = event.delayMillis,
                                transferDurationMillis = event.transferDurationMillis ?: 0L,
                                transferBytes = event.transferBytes ?: 0,
                                availabilityOnly = event.availabilityOnlyCache
                            )
                        )
                    }
                }
                // Starts as the refined winner; the operation below may replace it with the kept
                // provisional server or the rank fallback that connected.
                var finalGuid = event.guid

                // Held as a lambda so the automatic path can run it inside the commit claim. In
                // manual runs neither branch matches, so it does nothing.
                val operation = {
                    if (
                        message.autoConnect &&
                        (autoConnectState.connected || autoConnectState.fatalConnectFailure)
                    ) {
                        // The VPN is already connected to a provisional winner. With a latency,
                        // the refined winner replaces it only if the fast-path policy allows.
                        // Otherwise the provisional server stays and is the one reported. A
                        // download winner carries its latency too, but switches by speed.
                        event.delayMillis?.takeIf { event.downloadBytesPerSecond == null }?.let { winnerDelay ->
                            val provisionalGuid = autoConnectState.provisionalGuid
                            if (
                                AutoSelectionFastPathPolicy.shouldSwitchToRefinedWinner(
                                    tuning = autoConnectState.tuning,
                                    provisionalGuid = provisionalGuid,
                                    refinedGuid = event.guid,
                                    provisionalLatencyMillis = autoConnectState.provisionalDelayMillis,
                                    refinedLatencyMillis = winnerDelay
                                )
                            ) {
                                MmkvManager.setSelectServer(event.guid)
                                AutoSelectionBenchmark.mark(
                                    "refine_switch",
                                    "from=$provisionalGuid to=${event.guid} " +
                                        "old_latency_ms=${autoConnectState.provisionalDelayMillis} " +
                                        "new_latency_ms=${event.delayMillis}"
                                )
                                CoreServiceManager.reloadVService(this)
                            } else if (provisionalGuid != null) {
                                finalGuid = provisionalGuid
                                AutoSelectionBenchmark.mark(
                                    "refine_keep",
                                    "guid=$provisionalGuid refined_guid=${event.guid}"
                                )
                            }
                        }
                            ?: run {
                                // This branch runs when the latency path did not apply: the winner
                                // has no latency, or it carries a download speed. Only a download
                                // winner can switch here.
                                val downloadWinner = event.downloadBytesPerSecond
                                if (downloadWinner != null) {
                                    val tuning = autoConnectState.tuning
                                    val provisionalGuid = autoConnectState.provisionalGuid
                                    val shouldSwitch =
                                        tuning.switchToFasterAfterEarlyStart &&
                                            DownloadSwitchPolicy.shouldSwitch(
                                                currentGuid = provisionalGuid,
                                                currentBytesPerSecond = event.provisionalDownloadBytesPerSecond,
                                                bestGuid = event.guid,
                                                bestBytesPerSecond = downloadWinner,
                                                minimumImprovementPercent = tuning.downloadSwitchMinImprovementPercent,
                                                minimumImprovementBytesPerSecond =
                                                    tuning.downloadSwitchMinImprovementBytesPerSecond
                                            )
                                    if (shouldSwitch) {
                                        AutoSelectionBenchmark.mark(
                                            "refine_switch",
                                            "from=$provisionalGuid to=${event.guid} " +
                                                "old_bytes_per_sec=${event.provisionalDownloadBytesPerSecond ?: 0L} " +
                                                "new_bytes_per_sec=$downloadWinner"
                                        )
                                        // The fallback order is the provisional server first, then
                                        // the ranked list, without the winner and without
                                        // duplicates. Example: provisional A, winner B, ranked [A,
                                        // C, B] gives [A, C].
                                        autoConnectState.rankFallbacks.clear()
                                        autoConnectState.rankFallbacks.addAll(
                                            (listOf(provisionalGuid) + event.rankedFallbackGuids)
                                                .filterNotNull()
                                                .filter { it != event.guid }
                                                .distinct()
                                        )
                                        connectWithRankFallback(
                                            message = message,
                                            state = autoConnectState,
                                            firstGuid = event.guid,
                                            workerGeneration = workerGeneration
                                        )?.let { finalGuid = it }
                                    } else if (provisionalGuid != null) {
                                        finalGuid = provisionalGuid
                                        AutoSelectionBenchmark.mark(
                                            "refine_keep",
                                            "guid=$provisionalGuid refined_guid=${event.guid} " +
                                                "current_bytes_per_sec=${event.provisionalDownloadBytesPerSecond ?: 0L} " +
                                                "best_bytes_per_sec=$downloadWinner"
                                        )
                                    }
                                }
                            }
                    } else if (message.autoConnect) {
                        // First connect of this run: a download winner uses the rank fallbacks
                        // supplied by the worker, any other winner connects once through
                        // connectFastestServer.
                        AutoSelectionBenchmark.mark(
                            "vpn_start_requested",
                            event.downloadBytesPerSecond?.let {
                                "kind=download guid=${event.guid} bytes_per_sec=$it"
                            } ?: "kind=quality guid=${event.guid} latency_ms=${event.delayMillis}"
                        )
                        event.downloadBytesPerSecond?.let {
                            autoConnectState.rankFallbacks.clear()
                            autoConnectState.rankFallbacks.addAll(event.rankedFallbackGuids)
                            connectWithRankFallback(
                                message = message,
                                state = autoConnectState,
                                firstGuid = event.guid,
                                workerGeneration = workerGeneration
                            )?.let { finalGuid = it }
                        } ?: run {
                            // A failure is recorded through recordConnectOutcome here, so Finish
                            // can decide whether to retry.
                            val outcome = connectFastestServer(event.guid)
                            recordConnectOutcome(autoConnectState, event.guid, outcome)
                        }
                    }
                }
                // After a fatal failure no connect is attempted and no commit is claimed; the
                // winner is still reported below.
                if (message.autoConnect) {
                    if (!autoConnectState.fatalConnectFailure) {
                        // Without a commit token the handler returns at once, before the winner is
                        // reported to the UI.
                        val commitToken =
                            MmkvManager.claimAutoSelectionVpnCommit(
                                message.automaticRequestId
                            ) ?: return
                        val committed = runCatching {
                            operation()
                        }.onFailure {
                            LogUtil.e(
                                "com.fluffytunnel.android",
                                "Automatic winner VPN commit failed",
                                it
                            )
                        }.isSuccess
                        // The commit succeeds only if the operation threw nothing and the state
                        // ended up connected.
                        MmkvManager.completeAutoSelectionVpnCommit(
                            message.automaticRequestId,
                            commitToken,
                            committed && autoConnectState.connected
                        )
                        // Stores the server actually in use, provisional or fallback, as the
                        // history hint for this network type.
                        if (committed && autoConnectState.connected) autoConnectState.networkType?.let {
                            MmkvManager.setLastSuccessfulServer(it.storageKey, finalGuid)
                        }
                    }
                } else {
                    operation()
                }
                // finalGuid is the provisional server when that server was kept over the refined
                // winner, or the rank fallback that connected in the winner's place.
                sendMeasureUi(message, 75, finalGuid)
            }

            is RealPingEvent.Finish -> {
                // A running rank watch defers Finish. The closure re-enters this handler with the
                // same arguments when endRankWatch posts it.
                if (message.autoConnect && autoConnectState.rankWatch != null) {
                    autoConnectState.deferredFinish = {
                        handleWorkerEvent(
                            event,
                            message,
                            autoConnectState,
                            workerGeneration,
                            onWorkerDone
                        )
                    }
                    return
                }
                // A fatal outcome's stored status wins. Otherwise the completion policy derives a
                // status from whether this run connected and whether the core is live. Manual runs
                // use the worker's own status.
                val terminalStatus = if (message.autoConnect) {
                    autoConnectState.terminalStatus
                        ?: AutomaticSelectionCompletionPolicy.completionStatus(
                            selectionConnected = autoConnectState.connected,
                            coreLifecycleActive = CoreServiceManager.isServiceLifecycleActive()
                        )
                } else {
                    event.status
                }
                AutoSelectionBenchmark.mark(
                    "selection_finish",
                    "status=$terminalStatus connected=${autoConnectState.connected}"
                )
                // A retryable automatic status removes this worker and starts a refresh and retry
                // under the run's original start id.
                if (
                    message.autoConnect &&
                    shouldRetryAutomaticSelection(
                        completionStatus = terminalStatus,
                        reconnectEnabled = shouldKeepReconnecting(),
                        fatalConnectFailure = autoConnectState.fatalConnectFailure
                    )
                ) {
                    onWorkerDone()
                    refreshAndScheduleReconnect(
                        message,
                        autoConnectState.serviceStartId,
                        autoConnectState.hadLiveVpnAtStart
                    )
                    return
                }
                // False means storage did not finish this request as current. Another request has
                // taken over, so this worker is only removed, with no report and no stop.
                val finishedCurrentAutomaticRequest = if (message.autoConnect) {
                    finishActiveAutomaticSelection()
                } else {
                    true
                }
                if (message.autoConnect && !finishedCurrentAutomaticRequest) {
                    onWorkerDone()
                    return
                }
                // The policy may stop the prepared VPN when this run did not produce a working
                // connection. Whether a VPN was live before the request is part of that decision.
                if (
                    message.autoConnect &&
                    AutomaticSelectionCompletionPolicy.shouldStopPreparedVpn(
                        completionStatus = terminalStatus,
                        hadLiveVpnAtStart = autoConnectState.hadLiveVpnAtStart,
                        coreLifecycleActive = CoreServiceManager.isServiceLifecycleActive()
                    )
                ) {
                    stopPreparedVpnService()
                }
                // Reported before the worker is removed. The service stops only if no other worker
                // remains.
                sendMeasureUi(message, 74, terminalStatus)
                onWorkerDone()
                if (activeWorkers.isEmpty()) {
                    stopCoreTestServiceIfNoNewRequest()
                }
            }
        }
    }

    /**
     * Tears down the previous automatic run before a new admission sets its own state.
     * autoConnectRunning and the network watcher are left as they are, because the caller sets or
     * reuses them at once.
     */
    private fun replaceAutomaticSelectionRequest() {
        cancelPendingRecovery()
        stopAutoSelectionHeartbeat()
        selectionNetworkTracker.invalidate()
        reconnectBackoff.reset()
        stopWaitingForNetwork()
        // The reference is cleared before cancel(). The cancelled worker stays in activeWorkers
        // until its Finish is handled through the obsolete-scope or obsolete-generation path.
        val previous = activeAutomaticWorker
        activeAutomaticWorker = null
        previous?.cancel()
        LogUtil.i("com.fluffytunnel.android", "Replacing automatic selection with the latest request")
    }

    /**
     * Called from each worker's own callback, after its Finish has been handled.
     */
    private fun removeWorker(worker: RealPingWorkerService, automatic: Boolean) {
        activeWorkers.remove(worker)
        // The identity check keeps a late Finish from a replaced worker from clearing the newer
        // automatic worker.
        if (automatic && activeAutomaticWorker === worker) activeAutomaticWorker = null
    }

    /**
     * Read on each decision, so a change to the setting takes effect on the next retry.
     * Reconnecting is on when the setting was never saved.
     */
    private fun shouldKeepReconnecting(): Boolean =
        MmkvManager.decodeSettingsBool("pref_reconnect_on_error", true)

    /**
     * Example: candidates [a, "", b, r1, a] with r1 reserve and b the last success give [b, then a
     * ordered by distinct groups, then r1]. When every candidate is reserve, the reserve servers
     * are treated as primary, so history can still lead.
     */
    private fun orderedAutomaticCandidates(
        candidates: List<String>,
        networkType: NetworkMonitor.PhysicalNetworkType?,
        tuning: AutoSelectionTuning
    ): List<String> {
        val safeCandidates = candidates
            .filter(String::isNotBlank)
            .distinct()
        val costPartition = AutoSelectionCostPolicy.partition(safeCandidates) { guid ->
            ReserveTierPolicy.isReserve(guid)
        }
        // An all-reserve list is promoted to primary, and the reserve list is then left empty so
        // no server appears twice.
        val primaryCandidates = costPartition.primary.ifEmpty { costPartition.reserve }
        val reserveCandidates = if (costPartition.primary.isEmpty()) {
            emptyList()
        } else {
            costPartition.reserve
        }
        // History is used only when this tuning enables it and the stored server is among the
        // primary candidates.
        val successfulServer = if (networkType != null && tuning.historyEnabled) {
            MmkvManager.getLastSuccessfulServer(networkType.storageKey)
                ?.takeIf(primaryCandidates::contains)
        } else {
            null
        }
        // The successful server is added once at the front and skipped in the primary loop.
        return buildList {
            successfulServer?.let(::add)
            distinctNodesFirst(primaryCandidates).forEach {
                if (it != successfulServer) add(it)
            }
            addAll(distinctNodesFirst(reserveCandidates))
        }
    }

    /**
     * Groups each guid with FastestServerSelector.groupKey over the guid and its profile remarks
     * (empty when the profile is missing) and reorders through preferDistinctGroups.
     */
    private fun distinctNodesFirst(candidates: List<String>): List<String> =
        FastestServerSelector.preferDistinctGroups(candidates) { guid ->
            val profile = MmkvManager.decodeServerConfig(guid)
            FastestServerSelector.groupKey(guid, profile?.remarks.orEmpty())
        }

    /**
     * Requires automatic server mode and an exact scope match; a missing stored country id reads
     * as "", so a blank scope matches it.
     */
    private fun isRequestedCountryScopeCurrent(message: TestServiceMessage): Boolean {
        return MmkvManager.isAutomaticServerSelection() &&
            message.automaticScopeId == MmkvManager.getAutomaticSelectionCountryId().orEmpty()
    }

    /**
     * For automatic messages, the persisted request-id check is added on top of the country check.
     */
    internal fun isRequestedScopeCurrent(message: TestServiceMessage): Boolean {
        if (!isRequestedCountryScopeCurrent(message)) return false
        if (!message.autoConnect) return true
        return MmkvManager.isAutoSelectionRequestCurrent(message.automaticRequestId)
    }

    /**
     * Automatic events carry the request id; manual events go out untagged.
     */
    private fun sendMeasureUi(message: TestServiceMessage, eventKey: Int, content: String) {
        if (message.autoConnect) {
            MessageUtil.sendAutoSelectionUi(this, eventKey, content, message.automaticRequestId)
        } else {
            MessageUtil.sendMsg2UI(this, eventKey, content)
        }
    }

    /**
     * Maps a connect outcome onto the run state. Permission and native failures are fatal and set
     * a terminal status that stops retries. An invalid profile is excluded from later candidates.
     * RETRYABLE_FAILURE leaves everything unchanged, so Finish may retry.
     */
    private fun recordConnectOutcome(
        state: AutoConnectState,
        guid: String,
        outcome: AutomaticVpnConnectOutcome
    ) {
        when (outcome) {
            AutomaticVpnConnectOutcome.CONNECTED -> {
                state.connected = true
                activeAutomaticVpnCommitted = true
            }
            AutomaticVpnConnectOutcome.INVALID_PROFILE -> invalidCandidateGuids.add(guid)
            AutomaticVpnConnectOutcome.PERMISSION_REQUIRED -> {
                state.fatalConnectFailure = true
                state.terminalStatus = AUTOMATIC_SELECTION_PERMISSION_STATUS
            }
            AutomaticVpnConnectOutcome.NATIVE_UNAVAILABLE -> {
                state.fatalConnectFailure = true
                state.terminalStatus = AUTOMATIC_SELECTION_TRANSPORT_STATUS
            }
            AutomaticVpnConnectOutcome.RETRYABLE_FAILURE -> Unit
        }
    }

    /**
     * Guards against an obsolete scope, an active refresh and a missing network (which turns into
     * a network wait), then shows the refreshing text and launches refreshAfterFailure with a new
     * generation.
     */
    private fun refreshAndScheduleReconnect(
        message: TestServiceMessage,
        startId: Int,
        preserveExistingVpn: Boolean =
            activeAutomaticHadLiveVpnAtRequest == true
    ) {
        if (!isRequestedScopeCurrent(message)) return
        if (refreshAfterFailureJob?.isActive == true) return
        if (currentPhysicalNetworkSnapshot() == null) {
            waitForPhysicalNetwork(message, startId)
            return
        }
        // The new generation lets cancelPendingRecovery, or a later refresh, turn this coroutine
        // into a no-op.
        val generation = ++refreshGeneration
        val waiting = getString(R.string.vpn_refreshing_failed_servers)
        sendMeasureUi(message, 73, waiting)
        NotificationHelper.updateNotification(
            NotificationChannelType.CORE_TEST,
            this,
            waiting
        )
        // The scope and generation are checked again inside the coroutine, because recovery may
        // have been cancelled before it runs.
        refreshAfterFailureJob = recoveryScope.launch {
            if (refreshGeneration != generation || !isRequestedScopeCurrent(message)) return@launch
            // Refreshes the subscription of the failed servers, then measures again at once or
            // after the backoff.
            refreshAfterFailure(generation, message, startId, preserveExistingVpn)
        }
    }

    /**
     * Tries firstGuid, then each rank fallback in order, until one connects, and returns the one
     * that did. A start failure is recorded as unreliable for this network and the next fallback is
     * tried. Permission or native failures stop at once. When the fallbacks run out, state.connected
     * stays false and null is returned.
     */
    internal fun connectWithRankFallback(
        message: TestServiceMessage,
        state: AutoConnectState,
        firstGuid: String,
        workerGeneration: Long
    ): String? {
        // Example: first B fails with fallbacks [A, C]; A is tried next, and if it connects, A is
        // returned and a rank watch starts with [C] remaining.
        var guid = firstGuid
        while (true) {
            val outcome = connectFastestServer(guid)
            recordConnectOutcome(state, guid, outcome)
            when (outcome) {
                AutomaticVpnConnectOutcome.CONNECTED -> {
                    startRankWatch(message, state, guid, workerGeneration)
                    return guid
                }

                AutomaticVpnConnectOutcome.INVALID_PROFILE,
                AutomaticVpnConnectOutcome.RETRYABLE_FAILURE -> {
                    // Both invalid and retryable failures lower the shared reliability record for
                    // this network type before the next fallback is tried.
                    TransportReliabilityHistory.shared.record(
                        state.networkType?.storageKey,
                        guid,
                        success = false
                    )
                    // An empty deque ends the loop; state.connected is then still false, so Finish
                    // treats the run as not connected.
                    val fallback = state.rankFallbacks.removeFirstOrNull() ?: return null
                    AutoSelectionBenchmark.mark(
                        "rank_fallback",
                        "from=$guid to=$fallback reason=start_failed"
                    )
                    guid = fallback
                }

                AutomaticVpnConnectOutcome.PERMISSION_REQUIRED,
                AutomaticVpnConnectOutcome.NATIVE_UNAVAILABLE -> return null
            }
        }
    }

    /**
     * Polls every 250 ms until the connected server is verified as the running one, or until the
     * selection stops being current. After 7 s unverified it switches to the next rank fallback
     * (RankWatchTick). Finish stays deferred until the watch ends.
     */
    private fun startRankWatch(
        message: TestServiceMessage,
        state: AutoConnectState,
        guid: String,
        workerGeneration: Long
    ) {
        // Any earlier watch is removed, so only one tick chain runs per state.
        state.rankWatch?.let(mainHandler::removeCallbacks)
        state.rankWatch = null
        // With no fallbacks left nothing can be switched to, so no watch starts and Finish is not
        // deferred.
        if (state.rankFallbacks.isEmpty()) return
        // elapsedRealtime is monotonic, so the timeout measured from it does not move with
        // wall-clock changes.
        val tick = RankWatchTick(state, SystemClock.elapsedRealtime(), this, message, workerGeneration, guid)
        state.rankWatch = tick
        activeRankWatchState = state
        mainHandler.postDelayed(tick, AUTO_RANK_WATCH_INTERVAL_MS)
    }

    /**
     * Stops the tick chain and releases a deferred Finish. Both the watch itself and
     * cancelPendingRecovery call it.
     */
    internal fun endRankWatch(state: AutoConnectState) {
        state.rankWatch?.let(mainHandler::removeCallbacks)
        state.rankWatch = null
        if (activeRankWatchState === state) activeRankWatchState = null
        // The deferred Finish is posted instead of called, so it runs after the caller's current
        // handling finishes.
        state.deferredFinish?.let {
            state.deferredFinish = null
            mainHandler.post { it() }
        }
    }

    /**
     * Ends any rank watch, which releases a deferred Finish. It also invalidates and cancels the
     * failure refresh and removes a pending backoff retry. Every finish, cancel and replace path
     * calls it first.
     */
    private fun cancelPendingRecovery() {
        activeRankWatchState?.let(::endRankWatch)
        // Incremented before the cancel, so a coroutine already past its launch returns at its
        // generation check.
        refreshGeneration += 1L
        refreshAfterFailureJob?.cancel()
        refreshAfterFailureJob = null
        reconnectCallback?.let(mainHandler::removeCallbacks)
        reconnectCallback = null
    }

    /**
     * Posts one delayed retry using the next backoff delay. The network generation and scope are
     * checked when the retry fires, and the reconnect setting is read again then: if it is now
     * off, the run finishes with -2 instead of measuring.
     */
    internal fun scheduleReconnect(
        message: TestServiceMessage,
        startId: Int,
        preserveExistingVpn: Boolean = activeAutomaticHadLiveVpnAtRequest == true
    ) {
        // Captured now, so a retry scheduled before a network change does nothing once it fires.
        val workerGeneration = selectionNetworkTracker.generation
        val delay = reconnectBackoff.nextDelayMillis()
        // The delay is shown in whole seconds by integer division; 4500 ms is shown as 4.
        val waiting = getString(R.string.vpn_retry_in_seconds, delay / 1_000L)
        NotificationHelper.updateNotification(NotificationChannelType.CORE_TEST, this, waiting)
        sendMeasureUi(message, 73, waiting)
        reconnectCallback?.let(mainHandler::removeCallbacks)
        // The field is cleared first, so startMeasureWorker does not try to remove the callback
        // that is running.
        val callback = Runnable {
            reconnectCallback = null
            if (
                (!message.autoConnect || selectionNetworkTracker.isCurrent(workerGeneration)) &&
                isRequestedScopeCurrent(message)
            ) {
                // The setting is read when the retry fires, not when it was scheduled.
                if (shouldKeepReconnecting()) {
                    startMeasureWorker(message, startId)
                } else if (finishActiveAutomaticSelection()) {
                    sendMeasureUi(
                        message,
                        74,
                        "-2"
                    )
                    if (
                        AutomaticSelectionCompletionPolicy.shouldStopPreparedVpn(
                            completionStatus = "-2",
                            hadLiveVpnAtStart = preserveExistingVpn,
                            coreLifecycleActive = CoreServiceManager.isServiceLifecycleActive()
                        )
                    ) {
                        stopPreparedVpnService()
                    }
                    stopCoreTestServiceIfNoNewRequest()
                }
            }
        }
        reconnectCallback = callback
        mainHandler.postDelayed(callback, delay)
    }

    /**
     * Without a ConnectivityManager there is no snapshot, and callers treat that as no network.
     */
    private fun currentPhysicalNetworkSnapshot(
        preferredKey: AutoSelectionNetworkKey? = selectionNetworkTracker.activeKey
    ): PhysicalNetworkSnapshot? {
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return null
        return currentPhysicalNetworkSnapshot(connectivity, preferredKey)
    }

    /**
     * The active network is used when it qualifies as a usable physical network. Otherwise every
     * network is scanned, those matching the preferred key are put first, and a fresh
     * PhysicalNetworkCandidateSelector picks one from the validated and not-suspended flags. Any
     * exception yields null.
     */
    private fun currentPhysicalNetworkSnapshot(
        connectivity: ConnectivityManager,
        preferredKey: AutoSelectionNetworkKey? = selectionNetworkTracker.activeKey
    ): PhysicalNetworkSnapshot? {
        return try {
            // sortedBy on a Boolean puts false before true, so candidates whose key equals
            // preferredKey come first.
            connectivity.activeNetwork?.let { network ->
                physicalNetworkCandidate(connectivity, network)?.first
            } ?: connectivity.allNetworks
                .mapNotNull { network -> physicalNetworkCandidate(connectivity, network) }
                // Networks matching the preferred key come first.
                .sortedBy { (snapshot, _) -> snapshot.key != preferredKey }
                .let { candidates ->
                    val selector =
                        PhysicalNetworkCandidateSelector<PhysicalNetworkSnapshot>()
                    // Each candidate reports NET_CAPABILITY_VALIDATED, and whether
                    // NetworkMonitor's readiness says it is not suspended.
                    selector.replaceSnapshot(
                        candidates.map { (snapshot, capabilities) ->
                            PhysicalNetworkCandidateSelector.Candidate(
                                network = snapshot,
                                type = snapshot.type,
                                validated = capabilities.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                                ),
                                notSuspended =
                                    NetworkMonitor.networkReadiness(capabilities)?.notSuspended == true
                            )
                        }
                    )
                    selector.current()?.network
                }
        } catch (error: Exception) {
            // A failure is logged and treated as no network, which sends automatic runs into the
            // network wait.
            LogUtil.w("com.fluffytunnel.android", "CoreTestService failed to identify selection network", error)
            null
        }
    }

    /**
     * Rejects networks that NetworkMonitor does not accept as usable physical networks. The
     * accepted ones are paired with their capabilities for the selector.
     */
    private fun physicalNetworkCandidate(
        manager: ConnectivityManager,
        network: Network
    ): Pair<PhysicalNetworkSnapshot, NetworkCapabilities>? {
        val capabilities = manager.getNetworkCapabilities(network)
        if (!NetworkMonitor.isUsablePhysicalNetwork(capabilities)) return null
        val type = NetworkMonitor.physicalNetworkType(capabilities)
        // The key combines the network handle and the transport, so a new network of the same
        // transport still counts as a change.
        return PhysicalNetworkSnapshot(
            key = AutoSelectionNetworkKey(
                networkHandle = network.networkHandle,
                transportKey = type.storageKey
            ),
            type = type
        ) to requireNotNull(capabilities)
    }

    /**
     * Registers at most one callback that waits for an internet-capable, unrestricted, non-VPN
     * network. Without a ConnectivityManager, or when registration fails, a backoff retry is
     * scheduled instead.
     */
    private fun waitForPhysicalNetwork(message: TestServiceMessage, startId: Int) {
        if (message.autoConnect && !isRequestedScopeCurrent(message)) return
        // A wait is already pending, so this request joins it.
        if (pendingNetworkStart != null) return
        val connectivity = getSystemService(ConnectivityManager::class.java)
        if (connectivity == null) {
            scheduleReconnect(message, startId)
            return
        }
        // Set before registration, so a callback that fires right away finds the pending start.
        pendingNetworkStart = PendingNetworkStart(message, startId)
        val waiting = getString(R.string.vpn_waiting_for_network)
        NotificationHelper.updateNotification(NotificationChannelType.CORE_TEST, this, waiting)
        sendMeasureUi(message, 73, waiting)

        // Both callbacks post the check to the main thread, where the pending start and the worker
        // state are handled.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                mainHandler.post { resumeWhenPhysicalNetworkIsUsable(connectivity) }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                mainHandler.post { resumeWhenPhysicalNetworkIsUsable(connectivity) }
            }
        }
        waitingNetworkCallback = callback
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            connectivity.registerNetworkCallback(request, callback)
            // Checked once right after registering, in case a usable network already exists.
            resumeWhenPhysicalNetworkIsUsable(connectivity)
        } catch (error: Exception) {
            LogUtil.w("com.fluffytunnel.android", "CoreTestService failed to wait for network", error)
            stopWaitingForNetwork()
            scheduleReconnect(message, startId)
        }
    }

    /**
     * Does nothing until a physical network is usable and a start is pending for a still-current
     * scope. Then it either resumes the measurement or lets the network-change policy decide.
     */
    private fun resumeWhenPhysicalNetworkIsUsable(connectivity: ConnectivityManager) {
        currentPhysicalNetworkSnapshot(connectivity) ?: return
        val pending = pendingNetworkStart ?: return
        if (pending.message.autoConnect && !isRequestedScopeCurrent(pending.message)) return
        // A live core turns the new network into a network change, decided by hand-off or restart,
        // instead of a plain start.
        if (CoreServiceManager.isServiceLifecycleActive()) {
            handleSelectionNetworkChange()
            return
        }
        stopWaitingForNetwork()
        startMeasureWorker(pending.message, pending.startId)
    }

    /**
     * Clears the pending start and unregisters the wait callback. The field is nulled before
     * unregistering, so repeated calls do nothing, and unregister errors are ignored.
     */
    private fun stopWaitingForNetwork() {
        pendingNetworkStart = null
        waitingNetworkCallback?.let { callback ->
            waitingNetworkCallback = null
            val connectivity = getSystemService(ConnectivityManager::class.java) ?: return@let
            try {
                connectivity.unregisterNetworkCallback(callback)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Ends a running automatic selection and stops the service when no newer request is pending.
     */
    private fun finishService(startId: Int) {
        // Without an active automatic run it goes straight to the stop check; otherwise only when
        // the run's request was finished as current.
        if (!autoConnectRunning || finishActiveAutomaticSelection()) {
            stopCoreTestServiceIfNoNewRequest()
        }
    }

    /**
     * Clears every field of the automatic run and stops recovery, the network wait and the
     * watcher. It returns true only when storage finished this request id as current, and it
     * clears that id on the attached CoreVpnService.
     */
    private fun finishActiveAutomaticSelection(): Boolean {
        cancelPendingRecovery()
        val requestId = activeAutomaticRequestId
        autoConnectRunning = false
        autoSelectionRequest = null
        activeAutomaticHadLiveVpnAtRequest = null
        activeAutomaticVpnCommitted = false
        selectionNetworkTracker.invalidate()
        reconnectBackoff.reset()
        stopWaitingForNetwork()
        stopSelectionNetworkWatcher()
        // The request id is read before this call, because the call clears
        // activeAutomaticRequestId.
        val finished = setAutomaticSelectionInProgress(false)
        if (requestId != null) {
            (CoreServiceManager.getAttachedServiceControl()?.service as? CoreVpnService)
                ?.clearAutomaticSelectionRequestId(requestId)
        }
        return finished
    }

    /**
     * Stops only when storage holds no desired automatic request and no worker is running, so a
     * request persisted by a newer start keeps the service alive.
     */
    private fun stopCoreTestServiceIfNoNewRequest() {
        if (MmkvManager.getAutoSelectionRequestId() == null && activeWorkers.isEmpty()) {
            NotificationHelper.stopForeground(this)
            if (latestDeliveredStartId > 0) stopSelfResult(latestDeliveredStartId) else stopSelf()
        }
    }

    /**
     * Selects [selectedGuid] and reloads the running core or starts the prepared VPN service with it.
     */
    private fun connectFastestServer(selectedGuid: String): AutomaticVpnConnectOutcome {
        // A non-null prepare intent means the user's VPN consent is missing, which the caller
        // treats as fatal.
        if (VpnService.prepare(this) != null) {
            LogUtil.w("com.fluffytunnel.android", "Cannot auto-connect: VPN permission is not granted")
            return AutomaticVpnConnectOutcome.PERMISSION_REQUIRED
        }
        // A guid already marked invalid, or one without a stored profile, is rejected before it is
        // selected.
        if (selectedGuid in invalidCandidateGuids ||
            MmkvManager.decodeServerConfig(selectedGuid) == null
        ) {
            return AutomaticVpnConnectOutcome.INVALID_PROFILE
        }

        val previousGuid = CoreServiceManager.getRunningServerGuid()
        MmkvManager.setSelectServer(selectedGuid)
        NotificationHelper.updateNotification(
            NotificationChannelType.CORE_TEST,
            this,
            getString(R.string.vpn_connecting)
        )
        // A different server already running in the core is switched by a reload, not by starting
        // the prepared service.
        if (previousGuid != null && previousGuid != selectedGuid) {
            LogUtil.i(
                "com.fluffytunnel.android",
                "Automatic selection reloading active core from $previousGuid to $selectedGuid"
            )
            return if (CoreServiceManager.reloadVService(this)) {
                AutomaticVpnConnectOutcome.CONNECTED
            } else {
                AutomaticVpnConnectOutcome.RETRYABLE_FAILURE
            }
        }

        // Without an attached prepared service, it is prepared again for this request id and the
        // attempt counts as retryable.
        val service = CoreServiceManager.getAttachedServiceControl()?.service as? CoreVpnService
        if (service == null) {
            LogUtil.e("com.fluffytunnel.android", "Prepared VPN service is not available")
            activeAutomaticRequestId?.let {
                CoreServiceManager.prepareVpnServiceForBackgroundConnect(this, it)
            }
            return AutomaticVpnConnectOutcome.RETRYABLE_FAILURE
        }
        // After a successful start, the service is promoted with an explicit foreground start. A
        // failed promotion is only logged, and the result still counts as CONNECTED.
        val startupResult = service.startPreparedVpnResult()
        if (startupResult == VpnStartupResult.STARTED) {
            try {
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, CoreVpnService::class.java).putExtra(
                        "fluffy_prepared_vpn_promotion",
                        true
                    )
                )
            } catch (error: Exception) {
                LogUtil.w("com.fluffytunnel.android", "Could not promote prepared VPN service", error)
            }
        }
        // A cancelled start is retried like a retryable failure.
        return when (startupResult) {
            VpnStartupResult.STARTED -> AutomaticVpnConnectOutcome.CONNECTED
            VpnStartupResult.PERMISSION_REQUIRED -> AutomaticVpnConnectOutcome.PERMISSION_REQUIRED
            VpnStartupResult.INVALID_CONFIGURATION -> AutomaticVpnConnectOutcome.INVALID_PROFILE
            VpnStartupResult.NATIVE_UNAVAILABLE -> AutomaticVpnConnectOutcome.NATIVE_UNAVAILABLE
            VpnStartupResult.RETRYABLE_FAILURE,
            VpnStartupResult.CANCELLED -> AutomaticVpnConnectOutcome.RETRYABLE_FAILURE
        }
    }

    /**
     * Stops the attached CoreVpnService if one exists; otherwise nothing happens.
     */
    private fun stopPreparedVpnService() {
        val service = CoreServiceManager.getAttachedServiceControl()?.service as? CoreVpnService
        service?.stopService()
    }

    /**
     * Cancels all workers and any automatic selection in progress, then stops the service.
     */
    private fun handleMeasureCancel(
        completionStatus: String? = null
    ) {
        // Unlike cancelAutomaticSelection, every worker is cancelled, manual ones included.
        cancelPendingRecovery()
        LogUtil.i(
            "com.fluffytunnel.android",
            "CoreTestService received cancel message, cancelling ${activeWorkers.size} active workers"
        )
        // Cancelled through a copy, then the list is cleared, so the service can stop without
        // waiting for any Finish.
        activeWorkers.toList().forEach { it.cancel() }
        activeWorkers.clear()
        activeAutomaticWorker = null
        stopWaitingForNetwork()
        stopSelectionNetworkWatcher()
        autoConnectRunning = false
        autoSelectionRequest = null
        activeAutomaticHadLiveVpnAtRequest = null
        activeAutomaticVpnCommitted = false
        selectionNetworkTracker.invalidate()
        reconnectBackoff.reset()
        // Also clears activeAutomaticRequestId and finishes it in storage when it is still
        // current.
        setAutomaticSelectionInProgress(false)
        completionStatus?.let { status ->
            AutoSelectionBenchmark.mark(
                "selection_finish",
                "status=$status connected=${CoreServiceManager.isServiceLifecycleActive()} reason=user_stop"
            )
            MessageUtil.sendMsg2UI(this, 74, status)
        }
        NotificationHelper.stopForeground(this)
        // stopSelf without an id stops the service even if newer start commands were delivered.
        stopSelf()
    }

    private fun cancelAutomaticSelection(
        completionStatus: String,
        uiRequestId: String
    ) {
        // Cancels only the automatic worker; manual workers keep running and keep the service
        // alive until they finish.
        cancelPendingRecovery()
        LogUtil.i("com.fluffytunnel.android", "CoreTestService cancelling automatic selection")
        val requestId = activeAutomaticRequestId
        val worker = activeAutomaticWorker
        activeAutomaticWorker = null
        // The worker is removed here, so the stop check below does not wait for its Finish.
        if (worker != null) {
            activeWorkers.remove(worker)
            worker.cancel()
        }
        stopWaitingForNetwork()
        stopSelectionNetworkWatcher()
        autoConnectRunning = false
        autoSelectionRequest = null
        activeAutomaticHadLiveVpnAtRequest = null
        activeAutomaticVpnCommitted = false
        selectionNetworkTracker.invalidate()
        reconnectBackoff.reset()
        setAutomaticSelectionInProgress(false)
        if (requestId != null) {
            (CoreServiceManager.getAttachedServiceControl()?.service as? CoreVpnService)
                ?.clearAutomaticSelectionRequestId(requestId)
        }
        AutoSelectionBenchmark.mark(
            "selection_finish",
            "status=$completionStatus connected=${CoreServiceManager.isServiceLifecycleActive()} reason=user_stop"
        )
        // The UI message carries the request id when one is known and goes out untagged otherwise.
        if (uiRequestId.isNotBlank()) {
            MessageUtil.sendAutoSelectionUi(
                this,
                74,
                completionStatus,
                uiRequestId
            )
        } else {
            MessageUtil.sendMsg2UI(
                this,
                74,
                completionStatus
            )
        }
        // The service stays up while manual workers remain.
        if (activeWorkers.isEmpty()) {
            stopCoreTestServiceIfNoNewRequest()
        }
    }

    /**
     * With true, the active id is marked in progress and the heartbeat restarts when the mark
     * succeeds; the launcher shortcut is shown as active either way, and the mark result is
     * returned. With false, the run fields are cleared, the id is finished in storage, and the
     * return tells whether that id was still current.
     */
    private fun setAutomaticSelectionInProgress(inProgress: Boolean): Boolean {
        if (inProgress) {
            val requestId = activeAutomaticRequestId ?: return false
            val marked = MmkvManager.markAutoSelectionInProgressIfCurrent(requestId)
            if (marked) {
                // The heartbeat is removed before it is posted, so at most one is pending.
                stopAutoSelectionHeartbeat()
                mainHandler.postDelayed(autoSelectionHeartbeat, AUTO_SELECTION_HEARTBEAT_MS)
            }
            VpnLauncherShortcutPublisher.schedule(
                context = this,
                isActive = true
            )
            return marked
        }
        // The heartbeat stops before the request id is dropped, so it cannot mark an id that has
        // finished.
        stopAutoSelectionHeartbeat()
        activeAutomaticHadLiveVpnAtRequest = null
        activeAutomaticVpnCommitted = false
        val requestId = activeAutomaticRequestId
        activeAutomaticRequestId = null
        val finished = requestId != null &&
            MmkvManager.finishAutoSelectionRequestIfCurrent(requestId)
        // After a run, the shortcut stays active only if the core is running or recovering a
        // connection.
        VpnLauncherShortcutPublisher.schedule(
            context = this,
            isActive =
                CoreServiceManager.isRunning() || CoreServiceManager.isConnectionRecoveryActive()
        )
        return finished
    }

    /**
     * Removes the pending heartbeat post; because the heartbeat posts itself only from its own
     * run, no post is left after this.
     */
    private fun stopAutoSelectionHeartbeat() {
        mainHandler.removeCallbacks(autoSelectionHeartbeat)
    }

    private fun ensureSelectionNetworkWatcher() {
        // Only one watcher per service; repeated admissions reuse it.
        if (selectionNetworkCallback != null) return
        val connectivity =
            getSystemService(ConnectivityManager::class.java) ?: return
        // Callbacks run on a ConnectivityManager thread, so the recheck is posted to the main
        // thread, where the debounce runs and the watcher stops; a stopped watcher's is dropped.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                mainHandler.post { if (selectionNetworkCallback === this) scheduleSelectionNetworkRecheck() }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                mainHandler.post { if (selectionNetworkCallback === this) scheduleSelectionNetworkRecheck() }
            }

            override fun onLost(network: Network) {
                mainHandler.post { if (selectionNetworkCallback === this) scheduleSelectionNetworkRecheck() }
            }
        }
        // Stored before registering, so early callbacks already pass the identity check.
        selectionNetworkCallback = callback
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // When registration fails the selection continues without watching the network.
        try {
            connectivity.registerNetworkCallback(request, callback)
        } catch (error: Exception) {
            selectionNetworkCallback = null
            LogUtil.w("com.fluffytunnel.android", "CoreTestService failed to watch selection network", error)
        }
    }

    private fun scheduleSelectionNetworkRecheck() {
        // Every callback restarts a 350 ms delay, so a burst of network events results in one
        // check.
        selectionNetworkDebounce?.let(mainHandler::removeCallbacks)
        val task = Runnable {
            selectionNetworkDebounce = null
            // The recheck does nothing if the run has ended, has no admitted request or has lost
            // its scope by the time it fires.
            if (!autoConnectRunning) return@Runnable
            val request = autoSelectionRequest ?: return@Runnable
            if (!isRequestedScopeCurrent(request.message)) return@Runnable
            val snapshot = currentPhysicalNetworkSnapshot(selectionNetworkTracker.activeKey)
            if (selectionNetworkTracker.networkChanged(snapshot?.key)) {
                handleSelectionNetworkChange()
            }
        }
        selectionNetworkDebounce = task
        mainHandler.postDelayed(task, 350L)
    }

    /**
     * Drops the current generation and worker, then measures again under the same request and
     * start id. startMeasureWorker waits for a network if none is usable.
     */
    private fun restartSelectionAfterNetworkChange() {
        val request = autoSelectionRequest ?: return
        if (!isRequestedScopeCurrent(request.message)) return
        selectionNetworkTracker.invalidate()
        reconnectBackoff.reset()
        stopWaitingForNetwork()
        val worker = activeAutomaticWorker
        activeAutomaticWorker = null
        worker?.cancel()
        LogUtil.i(
            "com.fluffytunnel.android",
            "Restarting automatic selection for the new physical network"
        )
        startMeasureWorker(request.message, request.startId)
    }

    /**
     * The policy chooses between restarting and handing off, from whether a core is live and
     * whether this selector committed the VPN.
     */
    private fun handleSelectionNetworkChange() {
        val request = autoSelectionRequest ?: return
        if (!isRequestedScopeCurrent(request.message)) return
        when (
            AutomaticSelectionNetworkChangePolicy.decide(
                coreLifecycleActive =
                    CoreServiceManager.isServiceLifecycleActive(),
                selectorCommittedVpn = activeAutomaticVpnCommitted
            )
        ) {
            AutomaticSelectionNetworkChangeAction.RESTART_SELECTION ->
                restartSelectionAfterNetworkChange()
            AutomaticSelectionNetworkChangeAction.HAND_OFF_TO_VPN ->
                handOffChangedNetworkToVpn()
        }
    }

    /**
     * Ends the selection with status 0 and leaves the running VPN to follow the new network
     * itself. When no core is live, it falls back to a restart.
     */
    private fun handOffChangedNetworkToVpn() {
        if (!autoConnectRunning) return
        val request = autoSelectionRequest ?: return
        if (!isRequestedScopeCurrent(request.message)) return

        // Without a live core there is nothing to hand off, so the selection restarts instead.
        if (!CoreServiceManager.isServiceLifecycleActive()) {
            restartSelectionAfterNetworkChange()
            return
        }

        val worker = activeAutomaticWorker
        activeAutomaticWorker = null
        // The run is finished before the worker is cancelled, so events from the cancelled worker
        // are then handled as obsolete.
        val finished = finishActiveAutomaticSelection()
        worker?.cancel()
        if (!finished) return
        AutoSelectionBenchmark.mark(
            "selection_finish",
            "status=0 connected=true reason=network_handoff"
        )
        sendMeasureUi(
            request.message,
            74,
            "0"
        )
        // When a worker was cancelled, stopping is left to that worker's Finish handling, which
        // removes it and stops the service once nothing runs.
        if (worker == null && activeWorkers.isEmpty()) stopCoreTestServiceIfNoNewRequest()
    }

    /**
     * Drops the pending debounce and unregisters the watcher callback; unregister errors are
     * ignored and the field is cleared first.
     */
    private fun stopSelectionNetworkWatcher() {
        selectionNetworkDebounce?.let(mainHandler::removeCallbacks)
        selectionNetworkDebounce = null
        selectionNetworkCallback?.let { callback ->
            selectionNetworkCallback = null
            getSystemService(ConnectivityManager::class.java)?.let { connectivity ->
                try {
                    connectivity.unregisterNetworkCallback(callback)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Started only, never bound; every command arrives through onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Tick period of the rank watch, also read by RankWatchTick.
         */
        internal const val AUTO_RANK_WATCH_INTERVAL_MS = 250L
        /**
         * Refresh period of the in-progress mark in storage.
         */
        private const val AUTO_SELECTION_HEARTBEAT_MS = 30_000L

        /**
         * The live service instance, or null when none exists; volatile because the static cancel
         * functions may read it from any thread.
         */
        @Volatile
        private var activeInstance: CoreTestService? = null

        /**
         * Reads the volatile instance's volatile flag; false when no service instance exists.
         */
        internal fun isAutomaticConnectActive(): Boolean = activeInstance?.autoConnectRunning == true

        /** Stops recoverable reconnection attempts when the user turns the VPN off. */
        fun cancelForExplicitVpnStop(context: Context) {
            // The desired request is cancelled in storage first, so a service that starts later
            // finds nothing to resume.
            val requestId = MmkvManager.cancelAutoSelectionRequest()
            val service = activeInstance
            // Without a running instance the service is stopped by intent, and the UI is told only
            // if a request was actually cancelled.
            if (service == null) {
                if (requestId != null) {
                    context.stopService(Intent(context.applicationContext, CoreTestService::class.java))
                    MessageUtil.sendAutoSelectionUi(
                        context,
                        74,
                        AUTOMATIC_SELECTION_CANCELLED_STATUS,
                        requestId
                    )
                }
                return
            }

            // Returns without doing anything when no active id, running flag or cancelled request
            // is present.
            if (!automaticSelectionWorkPresent(
                    activeRequestId = service.activeAutomaticRequestId,
                    autoConnectRunning = service.autoConnectRunning,
                    desiredRequestId = requestId
                )
            ) {
                return
            }
            // Checked again inside the runnable, because the instance may have been destroyed
            // before the post runs.
            val cancel = Runnable {
                if (activeInstance === service) {
                    val selectionRequestId = requestId ?: service.activeAutomaticRequestId.orEmpty()
                    service.cancelAutomaticSelection(
                        completionStatus = AUTOMATIC_SELECTION_CANCELLED_STATUS,
                        uiRequestId = selectionRequestId
                    )
                }
            }
            // Runs inline on the main thread; from any other thread it is posted at the front of
            // the queue, ahead of worker events that are already queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                cancel.run()
            } else {
                service.mainHandler.postAtFrontOfQueue(cancel)
            }
        }

        /**
         * Cancels the automatic selection for [expectedRequestId] when the cancel decision allows it.
         */
        internal fun cancelForUi(
            context: Context,
            expectedRequestId: String,
            authoritative: Boolean
        ): AutomaticSelectionCancelDecision {
            val service = activeInstance
            // The decision uses the live service's active id and captured VPN flag; both are null
            // when no instance exists.
            val decision = automaticSelectionCancelDecision(
                expectedRequestId = expectedRequestId,
                activeRequestId = service?.activeAutomaticRequestId,
                desiredRequestId = MmkvManager.getAutoSelectionRequestId(),
                hadLiveVpnAtRequest = service?.activeAutomaticHadLiveVpnAtRequest,
                coreLifecycleActive = CoreServiceManager.isServiceLifecycleActive(),
                authoritative = authoritative
            )
            if (!decision.cancel) return decision
            // Without an instance, the service is stopped by intent and the UI told directly under
            // the expected id.
            if (service == null) {
                context.stopService(Intent(context.applicationContext, CoreTestService::class.java))
                MessageUtil.sendAutoSelectionUi(
                    context,
                    74,
                    AUTOMATIC_SELECTION_CANCELLED_STATUS,
                    expectedRequestId
                )
            } else {
                service.cancelAutomaticSelection(
                    completionStatus = AUTOMATIC_SELECTION_CANCELLED_STATUS,
                    uiRequestId = expectedRequestId
                )
            }
            return decision
        }
    }
}


/**
 * Status codes for a user cancel, a missing VPN permission and an unavailable native core;
 * recordConnectOutcome and the cancel paths report them.
 */
internal const val AUTOMATIC_SELECTION_CANCELLED_STATUS = "-3"
internal const val AUTOMATIC_SELECTION_PERMISSION_STATUS = "-4"
internal const val AUTOMATIC_SELECTION_TRANSPORT_STATUS = "-5"

/**
 * Statuses that end an automatic run without retry.
 */
private val automaticSelectionTerminalStatuses = setOf(
    "0",
    AUTOMATIC_SELECTION_CANCELLED_STATUS,
    AUTOMATIC_SELECTION_PERMISSION_STATUS,
    AUTOMATIC_SELECTION_TRANSPORT_STATUS
)

/** A request is current only when it is non-blank and equals the desired request. */
internal fun automaticSelectionRequestIsCurrent(
    requestId: String,
    desiredRequestId: String?
): Boolean = requestId.isNotBlank() && requestId == desiredRequestId

/**
 * The first value says whether to cancel, the second carries the exit flag. Example: expected
 * "r1", desired null, active "r2", core live: non-authoritative gives (false, true), authoritative
 * gives (true, true) from the core lifecycle. With active null, hadLiveVpnAtRequest null and the
 * core not live, the result is (true, false).
 */
internal fun automaticSelectionCancelDecision(
    expectedRequestId: String,
    activeRequestId: String?,
    desiredRequestId: String?,
    hadLiveVpnAtRequest: Boolean?,
    coreLifecycleActive: Boolean,
    authoritative: Boolean = false
): AutomaticSelectionCancelDecision {
    // A blank expected id never cancels.
    if (expectedRequestId.isBlank()) return AutomaticSelectionCancelDecision(false, true)
    // A different desired request is left in place.
    if (desiredRequestId != null && desiredRequestId != expectedRequestId) {
        return AutomaticSelectionCancelDecision(false, true)
    }
    // Without an authoritative stop, a different active request is left in place too.
    if (!authoritative && activeRequestId != null && activeRequestId != expectedRequestId) {
        return AutomaticSelectionCancelDecision(false, true)
    }
    // An authoritative stop still clears the desired state while another task is active,
    // but then follows the core lifecycle instead of the VPN state captured at request time.
    val publishedNewerTask =
        authoritative && activeRequestId != null && activeRequestId != expectedRequestId
    // The VPN state captured at request time is used; only when none was captured does the current
    // core lifecycle stand in.
    val foregroundExitFallback = hadLiveVpnAtRequest ?: coreLifecycleActive
    return AutomaticSelectionCancelDecision(
        true,
        if (publishedNewerTask) coreLifecycleActive else foregroundExitFallback
    )
}

/**
 * An active worker is replaced only for a current request; otherwise the callback is ignored.
 * Without an active worker a new one is started.
 */
internal fun automaticSelectionWorkerAdmission(
    workerActive: Boolean,
    requestedScopeCurrent: Boolean
): AutomaticSelectionWorkerAdmission = when {
    // With requestedScopeCurrent false, an active worker keeps running and the request is ignored.
    workerActive && !requestedScopeCurrent -> AutomaticSelectionWorkerAdmission.IGNORE_OBSOLETE
    workerActive -> AutomaticSelectionWorkerAdmission.REPLACE
    else -> AutomaticSelectionWorkerAdmission.START
}

/** Retries unless the status is terminal, reconnect is disabled, or the connect failed fatally. */
internal fun shouldRetryAutomaticSelection(
    completionStatus: String,
    reconnectEnabled: Boolean,
    fatalConnectFailure: Boolean
): Boolean = completionStatus !in automaticSelectionTerminalStatuses &&
    reconnectEnabled &&
    !fatalConnectFailure

/**
 * True when any of the three signals exists; cancelForExplicitVpnStop returns early only when all
 * three are absent.
 */
internal fun automaticSelectionWorkPresent(
    activeRequestId: String?,
    autoConnectRunning: Boolean,
    desiredRequestId: String?
): Boolean = activeRequestId != null || autoConnectRunning || desiredRequestId != null
