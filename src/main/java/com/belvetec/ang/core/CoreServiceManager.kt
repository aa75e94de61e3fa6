/*
 * Owns the running proxy core in the VPN service process and everything that keeps it alive. A
 * CoreVpnService attaches and claims the lifecycle. startCoreLoop then builds the config and
 * starts the engine on the tun descriptor, and startKeepingUp wires the network monitor, the
 * screen receiver and, through onCoreStarted, the health monitor. Handovers, health failures,
 * unexpected engine stops and long sleeps all end in reloadCore, which builds the new config
 * before the old core stops and merges duplicate requests by an admission identity. coreLock
 * serialises controller changes, and epochs, generations and tokens let delayed work notice that
 * it is stale.
 */
package com.belvetec.ang.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.AutomaticSelectionRuntime
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.service.DownloadSpeedSelection
import com.belvetec.ang.service.NetworkMonitor
import com.belvetec.ang.service.ReserveTierPolicy
import com.belvetec.ang.service.RuntimeHealthProxyEndpoint
import com.belvetec.ang.service.TunnelHealthProbe
import com.belvetec.ang.service.VpnLauncherShortcutPublisher
import com.belvetec.ang.service.VpnStartupResult
import com.belvetec.ang.ui.location.VpnConnectionLocationResolver
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.RecoveryJournal
import com.belvetec.ang.util.RecoveryJournal.Event
import com.belvetec.ang.util.RecoveryJournal.Reason
import com.belvetec.ang.util.SystemDnsEndpointResolver
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController

/**
 * Runs the proxy core for the VPN service and starts, stops and reloads it.
 *
 * The service process holds the state: which CoreVpnService instance is attached (a session token
 * per attach), which session owns the core lifecycle, and the running core with the metadata
 * captured at its start. Callers in another process (the screens) reach it through start commands
 * to CoreVpnService and through the service-action broadcast, which ServiceActionReceiver hands
 * back to this object in the service process.
 */
object CoreServiceManager {
    /**
     * The broadcast action for service commands; sendServiceCommand sets the package, so only this
     * app receives it.
     */
    const val ACTION_SERVICE = "com.fluffytunnel.android.action.service"
    private const val EXTRA_KEY = "key"
    /**
     * Holds the session token of the service that posted a notification; handleServiceCommand
     * ignores a command whose token does not match.
     */
    private const val EXTRA_SESSION_TOKEN = "fluffy_service_session_token"

    // Commands carried by the service-action broadcast (the notification sends 4 and 5; 71 carries
    // the selection's request id).
    internal const val MSG_STATE_QUERY = 1
    internal const val MSG_STATE_STOP = 4
    internal const val MSG_STATE_RESTART = 5
    internal const val MSG_CANCEL_SELECTION = 71

    // UI messages: state replies, start success and failure, stop success (the shortcut and tile map them).
    internal const val MSG_STATE_RUNNING = 11
    internal const val MSG_STATE_NOT_RUNNING = 12
    internal const val MSG_STATE_START_SUCCESS = 31
    internal const val MSG_STATE_START_FAILURE = 32
    internal const val MSG_STATE_WAITING = 33
    internal const val MSG_STATE_STOP_SUCCESS = 41
    /**
     * Sent when a stop was completed here because no attached service was left to stop.
     */
    internal const val MSG_CONDITIONAL_STOP_COMPLETED = 78

    /** One traffic counter of an outbound, read since the previous query. */
    data class OutboundTrafficStat(val tag: String, val direction: String, val value: Long)

    /** A core config built and ready to start, with what is kept beside the running core. */
    private class PreparedCore(
        val guid: String,
        val profile: ProfileItem,
        val content: String,
        val metadata: RuntimeCoreMetadata,
        val outboundTags: List<String>
    )

    /**
     * Tracks attached services and which session owns the lifecycle; tokens let a stale service or
     * notification be recognised.
     */
    private val sessions = ServiceSessionTracker<ServiceControl>()
    /**
     * Holds the running core's guid and metadata with a generation per start, so delayed checks
     * can tell whether the core they saw is still the one running.
     */
    private val runningCore = RunningCoreTracker<RuntimeCoreMetadata>()

    /** Guards the controller: starts, stops and reload replacements run one at a time. */
    private val coreLock = Any()
    /**
     * Volatile so isRunning and the stats query can read it without coreLock; it is written only
     * by startController and stopController, whose callers hold coreLock.
     */
    @Volatile
    private var coreController: CoreController? = null
    /**
     * Read and written under coreLock. It is null between a stop and the next start, which makes
     * startController and a reload's canStart refuse.
     */
    private var coreInterface: ParcelFileDescriptor? = null
    /**
     * Outbound tags of the running config, read by the traffic query; emptied when the core stops.
     */
    @Volatile
    private var outboundTags: List<String> = emptyList()
    /** Completes the stop that stopCoreLoop asked for when the engine reports its shutdown. */
    @Volatile
    private var pendingStopCallback: (() -> Unit)? = null
    /**
     * Set while the tun worker restarts. It counts as recovery in connectionState and in the
     * account route, and it makes a handover resume the recovery instead of reloading.
     */
    @Volatile
    private var tunRecoveryPaused = false

    /**
     * Guards only activeReload and is held briefly, never across the reload itself.
     */
    private val reloadLock = Any()
    /**
     * Identity of the reload under way. A request it covers returns at once, and the liveness,
     * failover and handover checks treat non-null as a reload in progress.
     */
    @Volatile
    private var activeReload: CoreReloadAdmissionIdentity? = null

    // Keeping the tunnel up (the last region): a verification round of health probes after every
    // core start, then one probe a minute; a failed probe is retried after a second, and three
    // failures in a row end in recovery.
    private const val HEALTH_FAILURE_LIMIT = 3
    private const val HEALTH_RETRY_DELAY_MS = 1_000L
    private const val HEALTH_PROBE_INTERVAL_MS = 60_000L
    // A server that failed its health check sits out five minutes; a switch holds the next probe 30 s.
    private const val FAILED_NODE_COOLDOWN_MS = 300_000L
    private const val SWITCH_COOLDOWN_MS = 30_000L
    // Five minutes of sleep (screen off, or the device suspended) leave stale connections: the core reloads.
    private const val WAKE_RELOAD_MIN_SLEEP_MS = 300_000L
    /**
     * How long a screen-off that still reads as interactive waits before it is checked once more.
     */
    private const val SCREEN_OFF_SETTLE_MS = 1_000L
    /**
     * Upper bound passed for the wake lock a reload takes.
     */
    private const val RELOAD_WAKE_LOCK_MS = 10_000L

    /**
     * SupervisorJob, so one failing retry or health coroutine does not cancel the others; IO,
     * because probes and reloads block.
     */
    private val keepUpScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var networkMonitor: NetworkMonitor? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * The current physical network, set by the monitor; a handover retry compares it with the
     * network it was scheduled for.
     */
    @Volatile
    private var physicalNetwork: NetworkMonitor.PhysicalNetworkIdentity? = null
    /** Counts physical network changes; a reload, failover or wake decision taken on another network is stale. */
    @Volatile
    private var physicalNetworkEpoch = 0L
    /** Counts VPN runs (lifecycle claims that started a core). */
    @Volatile
    private var lifecycleGeneration = 0L
    /**
     * Backoff state for retries after a failed handover reload, tied to the network identity each
     * retry was issued for.
     */
    private val handoverRetry = HandoverRetryPolicy<NetworkMonitor.PhysicalNetworkIdentity>()
    /**
     * Candidates of the latest handover. A verified core clears it, and a failover consults it to
     * skip locations already tried.
     */
    @Volatile
    private var handoverPlan: HandoverFailoverPlan? = null
    /**
     * Shared by every health round; cancelThrough stops the probes of older cores.
     */
    private val healthProbe = TunnelHealthProbe()
    /**
     * Only one health loop runs at a time, because startHealthMonitor cancels the previous job
     * first.
     */
    @Volatile
    private var healthJob: Job? = null
    /**
     * Replaced at each round start; connectionState reads isVerified from it.
     */
    @Volatile
    private var health = ConnectionHealthPolicy(HEALTH_FAILURE_LIMIT, HEALTH_FAILURE_LIMIT)
    /**
     * Records verification and whether an automatic reload was already tried. It is reset per VPN
     * run, marked on each verify and updated before a recovery reload.
     */
    @Volatile
    private var recoveryState = ConnectionRecoveryPolicy.reset()
    /** The wake lock a health round holds while the screen is off; a reload in it takes none of its own. */
    @Volatile
    private var recoveryLease: BoundedWakeLockLease? = null
    /**
     * Marks failed nodes for five minutes and holds the next healthy probe back after a switch.
     */
    private val failoverCooldown = RuntimeFailoverCooldown(FAILED_NODE_COOLDOWN_MS, SWITCH_COOLDOWN_MS)
    /**
     * Backoff for restarts after the engine stopped on its own, reset when a core is verified.
     */
    private val coreFailureRecovery = CoreFailureRecoveryPolicy()
    private val wakeRecovery = WakeRecoveryPolicy<WakeCoreIdentity>(WAKE_RELOAD_MIN_SLEEP_MS)
    /**
     * Both detect a sleep of at least five minutes: one from the screen-off and screen-on times,
     * the other from the clock samples it is fed.
     */
    private val suspendGaps = SuspendGapTracker<WakeCoreIdentity>(WAKE_RELOAD_MIN_SLEEP_MS)

    /**
     * Engine callbacks. Only shutdown does real work, completing a pending stop at most once.
     */
    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long = 0L

        override fun shutdown(): Long {
            // The callback is taken and cleared before it runs, so a second shutdown report
            // invokes nothing.
            pendingStopCallback.also { pendingStopCallback = null }?.invoke()
            return 0L
        }

        override fun onEmitStatus(code: Long, message: String?): Long {
            LogUtil.i(AppConfig.TAG, "Core status $code: ${message.orEmpty()}")
            return 0L
        }
    }

    //region service sessions

    /** Every attach gets a new token; an older token stops matching. */
    fun attachService(service: ServiceControl): Long = sessions.attach(service)

    /** A service that goes away while it still owns the core stops the core first. */
    fun detachService(service: ServiceControl, sessionToken: Long): Boolean {
        // Stops before detaching, with an empty callback, because after the detach the session
        // could no longer be the owner that stopCoreLoop checks.
        if (sessions.isLifecycleOwner(service, sessionToken)) stopCoreLoop(service, sessionToken) {}
        return sessions.detach(service, sessionToken)
    }

    fun ownsServiceLifecycle(service: ServiceControl, sessionToken: Long): Boolean =
        sessions.isLifecycleOwner(service, sessionToken)

    /** This session owns the lifecycle and its core has started. */
    fun isServiceLifecycleActive(service: ServiceControl, sessionToken: Long): Boolean =
        sessions.isLifecycleOwner(service, sessionToken) && runningCore.snapshot() != null

    /** Some session owns the lifecycle and its core has started. */
    fun isServiceLifecycleActive(): Boolean =
        sessions.lifecycleSession() != null && runningCore.snapshot() != null

    fun isServiceSessionAttached(service: ServiceControl, sessionToken: Long): Boolean =
        sessions.isAttached(service, sessionToken)

    fun getAttachedServiceControl(): ServiceControl? = sessions.attachedSession()?.owner

    //endregion

    //region running state

    fun isRunning(): Boolean = coreController?.isRunning == true && runningCore.snapshot() != null

    fun getRunningServerGuid(): String? = runningCore.runningGuid()

    /** A tun recovery or a reload is under way. */
    fun isConnectionRecoveryActive(): Boolean = tunRecoveryPaused || activeReload != null

    /** VERIFYING until the running core passed its health probe, and again while it recovers. */
    private fun connectionState(): ServiceConnectionState = ServiceConnectionStateResolver.resolve(
        coreRunning = isRunning(),
        connectionVerified = health.isVerified && !isConnectionRecoveryActive(),
        transportActive = getAttachedServiceControl()?.isTransportActive == true,
        recoveryActive = isConnectionRecoveryActive(),
        backgroundStartPending =
            (getAttachedServiceControl() as? CoreVpnService)?.isBackgroundConnectionPending() == true
    )

    /**
     * Only RUNNING counts as ready; VERIFYING keeps the UI waiting, including during tun recovery
     * and reloads.
     */
    fun isConnectionReadyForUi(): Boolean = connectionState() == ServiceConnectionState.RUNNING

    /** Counters of every outbound of the running config, both directions; each read resets them. */
    fun queryAllOutboundTrafficStats(): List<OutboundTrafficStat> {
        // Two counters per tag, so three outbounds give six entries; with no running engine the
        // list is empty.
        val controller = coreController?.takeIf { it.isRunning } ?: return emptyList()
        return outboundTags.flatMap { tag ->
            listOf("uplink", "downlink").map { OutboundTrafficStat(tag, it, controller.queryStats(tag, it)) }
        }
    }

    /** What the account client may use: direct, the core's loopback account proxy, or nothing yet. */
    fun accountVpnRoute(): AccountVpnRouteSnapshot {
        val metadata = runningCore.snapshot()?.metadata
        return accountVpnRouteSnapshot(
            vpnExpected = MmkvManager.vpnConnectionRequested,
            coreRunning = isRunning(),
            transportActive = getAttachedServiceControl()?.isTransportActive == true,
            changingRuntime = isConnectionRecoveryActive(),
            accountPort = metadata?.accountProxyPort,
            accountPassword = metadata?.accountProxyPassword
        )
    }

    //endregion

    //region starting and stopping the VPN service

    /**
     * Starts CoreVpnService for [guid]: the server becomes the selection, and the start command
     * carries a new admission id, so an older start that arrives later is recognised as superseded.
     */
    fun startVService(context: Context, guid: String): Boolean {
        // An unknown guid starts nothing and leaves the selection unchanged.
        if (MmkvManager.decodeServerConfig(guid) == null) return false
        // The selection is stored first, because startCoreLoop reads the selected server rather
        // than a guid from the intent.
        MmkvManager.setSelectServer(guid)
        // No admission id means no start, but the selection stays changed.
        val admissionId = MmkvManager.beginVpnMutationAdmission() ?: return false
        // When Android refuses the start, the admission is completed at once, so it does not stay
        // open.
        return startVpnService(
            context,
            Intent(context, CoreVpnService::class.java).putExtra("fluffy_vpn_mutation_admission_id", admissionId)
        ).also { started ->
            if (!started) MmkvManager.completeVpnMutationAdmission(admissionId)
        }
    }

    /**
     * Starts CoreVpnService as a shell that waits behind its placeholder notification while the
     * automatic selection of [requestId] measures; CoreTestService then starts the winner in it.
     */
    fun prepareVpnServiceForBackgroundConnect(context: Context, requestId: String): Boolean {
        // A selection request that is no longer current prepares nothing.
        if (!MmkvManager.isAutoSelectionRequestCurrent(requestId)) return false
        // Marks the VPN as requested before any core runs, so accountVpnRoute already reads the
        // VPN as expected while the shell waits.
        MmkvManager.setVpnConnectionRequested(true)
        return startVpnService(
            context,
            Intent(context, CoreVpnService::class.java)
                .putExtra("fluffy_deferred_vpn_start", true)
                .putExtra(MessageUtil.EXTRA_AUTO_SELECTION_REQUEST_ID, requestId)
        )
    }

    private fun startVpnService(context: Context, intent: Intent): Boolean = try {
        // startForegroundService returns null when no service matched, and a refused background
        // start throws; both become false.
        ContextCompat.startForegroundService(context, intent) != null
    } catch (e: Exception) {
        LogUtil.w(AppConfig.TAG, "Android refused to start the VPN service", e)
        false
    }

    /**
     * The user's stop: a selection in progress ends, the stop is claimed (no restart, no connect
     * on boot) and the VPN service stops; its onDestroy completes the claim. With no VPN service
     * to stop, the claim is completed here, or it would refuse every later connect.
     */
    fun stopVService(context: Context): Boolean =
        if (servedElsewhere(context)) sendServiceCommand(context, MSG_STATE_STOP) else stopHere(context)

    private fun stopHere(context: Context): Boolean {
        // Null means the stop could not be claimed, so nothing is cancelled or stopped.
        val claim = ExplicitVpnStopClaim.acquire(
            MmkvManager.getAutoSelectionRequestId(),
            MmkvManager::finishAutoSelectionRequestIfCurrent,
            MmkvManager::claimConditionalVpnStopIfNoAutoSelection
        ) ?: return false
        LogUtil.i(AppConfig.TAG, "VPN stop claimed at ${claim.stopAt}")
        // Any test or selection run is cancelled for this stop before the service is told to go.
        CoreTestService.cancelForExplicitVpnStop(context)
        VpnLauncherShortcutPublisher.schedule(context, false)
        val control = getAttachedServiceControl()
        // An attached service is simply stopped; without one, completeConditionalVpnStop finishes
        // the claim here and the UI receives 78.
        if (control != null) {
            control.stopService()
        } else if (MmkvManager.completeConditionalVpnStop()) {
            MessageUtil.sendMsg2UI(context, MSG_CONDITIONAL_STOP_COMPLETED, "")
        }
        // True once the stop was claimed, whether or not a service was running.
        return true
    }

    /**
     * Ends the automatic selection of [requestId] (or the stored one). A VPN service prepared for it
     * that carries no tunnel yet goes with it, unless the cancel decision keeps an existing VPN.
     */
    fun cancelAutomaticSelection(context: Context, requestId: String? = null) {
        // A live selection worker also counts as elsewhere, so the cancel reaches the process that
        // runs the selection.
        if (servedElsewhere(context, AutomaticSelectionRuntime.workerAlive(context))) {
            sendServiceCommand(context, MSG_CANCEL_SELECTION) {
                putExtra(MessageUtil.EXTRA_AUTO_SELECTION_REQUEST_ID, requestId)
            }
        } else {
            cancelSelectionHere(context, requestId)
        }
    }

    private fun cancelSelectionHere(context: Context, requestId: String?) {
        // Without an explicit id the stored request is the one cancelled; with neither, nothing
        // happens.
        val expectedRequestId = requestId ?: MmkvManager.getAutoSelectionRequestId() ?: return
        // The cancel is authoritative only when no id was passed, that is, when the stored current
        // request is the one being cancelled.
        val decision = CoreTestService.cancelForUi(context, expectedRequestId, authoritative = requestId == null)
        if (!decision.cancel) return
        MmkvManager.finishAutoSelectionRequestIfCurrent(expectedRequestId)
        // The VPN is left alone when the decision keeps it, or when a core already runs under a
        // lifecycle owner.
        if (decision.preserveExistingVpn || isServiceLifecycleActive()) return
        // Only a shell without a core gets here: the request flag is cleared and the waiting
        // service stops.
        MmkvManager.setVpnConnectionRequested(false)
        getAttachedServiceControl()?.stopService()
    }

    /** Answers the service-action broadcast in the service process; nothing here forwards it again. */
    internal fun handleServiceCommand(context: Context, intent: Intent) {
        // A notification of an older session carries its token; it no longer acts.
        val sessionToken = intent.getLongExtra(EXTRA_SESSION_TOKEN, 0L)
        // Token 0, meaning no extra, is accepted from any sender; a positive token must match the
        // attached session.
        if (sessionToken > 0L && sessions.attachedSession()?.token != sessionToken) return
        when (intent.getIntExtra(EXTRA_KEY, 0)) {
            MSG_STATE_QUERY -> MessageUtil.sendMsg2UI(
                context,
                when (connectionState()) {
                    ServiceConnectionState.RUNNING -> MSG_STATE_RUNNING
                    ServiceConnectionState.VERIFYING -> MSG_STATE_WAITING
                    ServiceConnectionState.NOT_RUNNING -> MSG_STATE_NOT_RUNNING
                },
                ""
            )
            MSG_STATE_STOP -> stopHere(context)
            // A restart with no lifecycle owner in this process does nothing.
            MSG_STATE_RESTART -> if (sessions.lifecycleSession() != null) reloadVService(context)
            MSG_CANCEL_SELECTION ->
                cancelSelectionHere(context, intent.getStringExtra(MessageUtil.EXTRA_AUTO_SELECTION_REQUEST_ID))
        }
    }

    /**
     * True in a process (the screens') that has no VPN service of its own while the service process
     * runs one (or, with [workerAlive], the selection worker).
     */
    private fun servedElsewhere(context: Context, workerAlive: Boolean = false): Boolean =
        getAttachedServiceControl() == null && (workerAlive || AutomaticSelectionRuntime.vpnProcessAlive(context))

    /**
     * runCatching turns any failure of sendBroadcast into false.
     */
    private fun sendServiceCommand(context: Context, key: Int, extras: Intent.() -> Unit = {}): Boolean = runCatching {
        context.sendBroadcast(
            Intent(ACTION_SERVICE).setPackage(context.packageName).putExtra(EXTRA_KEY, key).apply(extras)
        )
    }.isSuccess

    /** Asks the service process for its state; the answer comes as a UI message (11, 12 or 33). */
    fun requestServiceState(context: Context): Boolean = sendServiceCommand(context, MSG_STATE_QUERY)

    //endregion

    //region the core loop

    /**
     * Claims the lifecycle for this session and starts the core with the VPN config of the
     * selected server on [vpnInterface]. False, with the lifecycle released, when it cannot.
     */
    fun startCoreLoop(service: ServiceControl, sessionToken: Long, vpnInterface: ParcelFileDescriptor): Boolean {
        // The whole start runs under coreLock, so no stop or reload can interleave with it.
        synchronized(coreLock) {
            // A session that may not claim the lifecycle starts nothing.
            if (!sessions.claimLifecycle(service, sessionToken)) return false
            // An engine that is already running is kept and reported as success, without
            // re-reading the selection.
            if (coreController?.isRunning == true) return true
            val context = service.service
            // Does its work once per process; later calls return at once.
            CoreNativeManager.initCoreEnv(context)
            // No selection, or a config that cannot be built, is reported to the service as an
            // invalid configuration and the claim is released.
            val prepared = MmkvManager.getSelectServer()?.let { prepareCore(context, it) }
            if (prepared == null) {
                (service as? CoreVpnService)?.recordCoreStartupFailure(VpnStartupResult.INVALID_CONFIGURATION)
                sessions.releaseLifecycle(service, sessionToken)
                return false
            }
            // Stored before the start because startController reads it; it stays for later
            // reloads.
            coreInterface = vpnInterface
            tunRecoveryPaused = false
            if (!startController(prepared)) {
                sessions.releaseLifecycle(service, sessionToken)
                return false
            }
            // Set only after the engine started, so a failed start leaves the request flag as it
            // was.
            MmkvManager.setVpnConnectionRequested(true)
            // startKeepingUp resets the generation and the wake and suspend trackers that
            // onCoreStarted then feeds, so this order matters.
            startKeepingUp(service)
            onCoreStarted(service, sessionToken, prepared)
            return true
        }
    }

    /**
     * Stops the core of this session and releases its lifecycle. True when [onStopped] will be
     * called (the engine reports its shutdown); false when there was no core to stop or it did not
     * stop, so nothing will call back.
     */
    fun stopCoreLoop(service: ServiceControl, sessionToken: Long, onStopped: () -> Unit): Boolean {
        synchronized(coreLock) {
            // A session that does not own the lifecycle stops nothing and never gets a callback.
            if (!sessions.releaseLifecycle(service, sessionToken)) return false
            // The keep-up watchers go first, so no handover or health failure can reload the core
            // that is being stopped.
            stopKeepingUp(service.service)
            tunRecoveryPaused = false
            // Dropping the descriptor makes a reload that is still preparing refuse to start.
            coreInterface = null
            // With no controller the lifecycle is released, but onStopped is never called.
            val controller = coreController ?: return false
            val stopped = stopController(controller, onStopped)
            // Sent even when the engine had already stopped.
            MessageUtil.sendMsg2UI(service.service, MSG_STATE_STOP_SUCCESS, "")
            return stopped
        }
    }

    /**
     * Restarts the running core with the current selection and settings, on a new tun interface.
     * The new config is built before the old core stops; a second request equal to one under way is
     * covered by it. Another process hands the request to the service process.
     */
    fun reloadVService(context: Context): Boolean {
        // With no owner in this process, the request is forwarded only when the service process
        // runs; otherwise the result is false.
        val session = sessions.lifecycleSession()
            ?: return servedElsewhere(context) && sendServiceCommand(context, MSG_STATE_RESTART)
        (session.owner as? CoreVpnService)?.replaceInterface()
            ?.let { synchronized(coreLock) { coreInterface = it } }
        return reloadCore(context, session)
    }

    /** [mayReplace] is asked once the new config is built, just before the old core stops. */
    private fun reloadCore(
        context: Context,
        session: ServiceSessionTracker.Session<ServiceControl>,
        mayReplace: () -> Boolean = { true }
    ): Boolean {
        // No selection means no reload. The revision makes two requests for the same guid differ
        // once the selection was written again.
        val (guid, revision) = MmkvManager.getSelectedServerSnapshot() ?: return false
        // Captures what the new config depends on, so an active reload with an identity that
        // covers this one already builds what this request wants.
        val identity = CoreReloadAdmissionIdentity(
            physicalNetworkEpoch = physicalNetworkEpoch,
            selectedGuid = guid,
            selectedGeneration = revision,
            automatic = MmkvManager.isAutomaticServerSelection(),
            country = MmkvManager.getAutomaticSelectionCountryId(),
            subscription = MmkvManager.decodeSettingsString("cache_subscription_id", "").orEmpty(),
            selectionRequestId = MmkvManager.getAutoSelectionRequestId()
        )
        synchronized(reloadLock) {
            // A covered request returns true at once, without waiting for the running reload to
            // finish or succeed.
            if (CoreReloadCoalescingPolicy.isCovered(activeReload, identity)) return true
            activeReload = identity
        }
        // With the screen off the device stays awake for the reload, unless a recovery holds it already.
        val lease = if (BoundedWakeLockPolicy.shouldAcquireReloadLease(recoveryLease != null)) {
            acquireBoundedWakeLock(context, "com.fluffytunnel.android:reload", RELOAD_WAKE_LOCK_MS)
        } else {
            null
        }
        try {
            // Set by the lambdas and read afterwards to tell which step ran or failed.
            var prepared: PreparedCore? = null
            var stoppedOld = false
            var started = false
            // coreLock is passed in because stopController and startController need their caller
            // to hold it. The old core stops only with a built config, a session that still owns
            // the lifecycle and the caller's own condition, and the new one starts only while a
            // descriptor exists.
            val replaced = replaceCoreAfterPreparation(
                coreLock,
                prepare = { prepareCore(session.owner.service, guid).also { prepared = it } },
                canStop = {
                    prepared != null && sessions.isLifecycleOwner(session.owner, session.token) && mayReplace()
                },
                stop = {
                    stoppedOld = true
                    coreController?.let { stopController(it) {} }
                },
                canStart = { coreInterface != null },
                start = { core -> started = startController(core!!) }
            )
            // started is checked on its own, because startController reports a failed start as
            // false rather than by throwing.
            if (replaced && started) {
                onCoreStarted(session.owner, session.token, prepared!!)
                return true
            }
            // A reload that stopped the old core and could not start the new one leaves the session
            // without a core: the service stops rather than hold a tunnel to nowhere.
            if (stoppedOld) {
                MessageUtil.sendMsg2UI(
                    context, MSG_STATE_START_FAILURE, context.getString(R.string.toast_services_failure)
                )
                session.owner.stopService()
            }
            // A reload that never stopped the old core leaves it running; false only tells the
            // caller that nothing was replaced.
            return false
        } finally {
            // Runs on every path, including the early successful return.
            lease?.close()
            synchronized(reloadLock) {
                // Cleared only when it still holds this reload's identity; a newer reload that
                // overwrote it keeps its own.
                if (activeReload === identity) activeReload = null
            }
        }
    }

    private fun prepareCore(context: Context, guid: String): PreparedCore? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        // The config carries the loopback inbound through which the account client reaches its API.
        val config = CoreConfigManager.getV2rayConfig(context, guid).takeIf { it.status } ?: return null
        // The tags come from the built JSON, so custom configs are counted too; content that
        // cannot be parsed gives no tags, and the traffic query then returns nothing.
        val tags = runCatching {
            JsonParser.parseString(config.content).asJsonObject.getAsJsonArray("outbounds")
                .mapNotNull { it.asJsonObject.get("tag")?.asString }
        }.getOrDefault(emptyList())
        return PreparedCore(
            guid,
            profile,
            config.content,
            RuntimeCoreMetadata(
                RuntimeHealthProxyEndpoint.fromCoreConfig(config.content),
                config.usesSystemDnsForEndpoint,
                config.accountProxyPort,
                config.accountProxyPassword
            ),
            tags
        )
    }

    /** The caller holds coreLock. */
    private fun startController(prepared: PreparedCore): Boolean {
        // Without a descriptor, no controller is even created.
        val descriptor = coreInterface ?: return false
        val controller = CoreNativeManager.newCoreController(coreCallback)
        return try {
            // The fields are set only after startLoop returns without throwing, so a failed start
            // leaves no controller behind.
            controller.startLoop(prepared.content, descriptor.fd)
            coreController = controller
            outboundTags = prepared.outboundTags
            // The new start gets its own generation, which makes delayed work for the previous
            // core stale.
            runningCore.markStarted(prepared.guid, prepared.metadata)
            true
        } catch (e: Exception) {
            LogUtil.e(AppConfig.TAG, "Failed to start the core loop", e)
            false
        }
    }

    /**
     * The caller holds coreLock. True when the engine stopped, which reports it through its shutdown
     * callback to [onStopped]; an engine that had already stopped reports nothing more.
     */
    private fun stopController(controller: CoreController, onStopped: () -> Unit): Boolean {
        // State is cleared before the engine stops, so isRunning and the health loop already see
        // no core during the stop.
        runningCore.clearBeforeStop()
        coreController = null
        outboundTags = emptyList()
        // An engine that was already stopped gets no stop call and no callback.
        if (!controller.isRunning) return false
        // Registered before stopLoop, so the engine's shutdown report finds it.
        pendingStopCallback = onStopped
        // Up to three stopLoop attempts, repeated while the engine still reports that it runs.
        val stopped = CoreStopRetry.stop(
            maxAttempts = 3,
            isRunning = { controller.isRunning },
            stopAttempt = { controller.stopLoop() },
            onAttemptFailure = { attempt, error ->
                LogUtil.w(AppConfig.TAG, "Core stop attempt $attempt failed", error)
            }
        )
        // A stop that failed drops the callback, so a later shutdown report cannot run a stale
        // onStopped.
        if (!stopped) pendingStopCallback = null
        return stopped
    }

    private fun onCoreStarted(service: ServiceControl, sessionToken: Long, prepared: PreparedCore) {
        LogUtil.i(AppConfig.TAG, "Core started for ${prepared.guid}")
        NotificationManager.refreshTitle(service.service, sessionToken, prepared.profile)
        NotificationManager.startSpeedNotification(service.service, sessionToken)
        MessageUtil.sendMsg2UI(service.service, MSG_STATE_START_SUCCESS, "")
        // The health round is started for the instance that was just recorded, with full
        // verification because the engine is new.
        runningCore.snapshot()?.let { startHealthMonitor(it, reuse = false) }
        // Records the clocks against this core, so a later suspend gap is attributed to it.
        wakeSnapshot()?.let { suspendGaps.observe(clockSample(), it.coreIdentity) }
    }

    //endregion

    //region tun recovery

    /**
     * While CoreVpnService restarts its tun worker, the core keeps its inbounds open for the worker
     * to return to; the runtime counts as recovering, not ready.
     */
    fun pauseForTunRecovery(service: ServiceControl, sessionToken: Long): Boolean {
        // Only the lifecycle owner can pause, and the core itself keeps running.
        if (!sessions.isLifecycleOwner(service, sessionToken)) return false
        tunRecoveryPaused = true
        return true
    }

    fun isPhysicalNetworkReadyForTunRecovery(service: ServiceControl, sessionToken: Long): Boolean {
        return sessions.isLifecycleOwner(service, sessionToken) && hasUsablePhysicalNetwork(service.service)
    }

    /** The worker is back: the core, kept through the recovery, is verified through it again. */
    fun resumeAfterTunRecovery(service: ServiceControl, sessionToken: Long) {
        if (!sessions.isLifecycleOwner(service, sessionToken)) return
        tunRecoveryPaused = false
        // Uses the shorter reuse probes, since the engine itself did not restart.
        runningCore.snapshot()?.let { startHealthMonitor(it, reuse = true) }
    }

    /** A tun recovery of the VPN service that waits for a usable network goes on now. */
    private fun resumeWaitingTunRecovery() {
        (sessions.lifecycleSession()?.owner as? CoreVpnService)
            ?.takeIf { it.isTunRecoveryPending() }
            ?.onPhysicalNetworkReadyForTunRecovery()
    }

    /**
     * A missing ConnectivityManager counts as no usable network.
     */
    private fun hasUsablePhysicalNetwork(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.let(NetworkMonitor::hasUsablePhysicalNetwork) == true

    //endregion

    //region keeping the tunnel up

    /**
     * While a session's core runs: its physical network is watched (it becomes the VPN's
     * underlying network and the one endpoint DNS asks, a handover verifies or reloads the core, a
     * loss waits for the next network), its health is probed (from onCoreStarted) and the screen's
     * sleep and wake are heard.
     */
    private fun startKeepingUp(service: ServiceControl) {
        // The receiver is registered on the application context, the same context stopKeepingUp
        // unregisters it from.
        val context = service.service.applicationContext
        // Each VPN run gets a new generation, which goes into the failure and wake identities, so
        // work left over from an earlier run is stale.
        lifecycleGeneration++
        handoverPlan = null
        // Every recovery tracker starts from scratch, so no backoff or cooldown of a previous run
        // carries over.
        recoveryState = ConnectionRecoveryPolicy.reset()
        handoverRetry.reset()
        coreFailureRecovery.reset()
        failoverCooldown.reset()
        wakeRecovery.reset()
        suspendGaps.reset()
        context.getSystemService(ConnectivityManager::class.java)?.let { connectivity ->
            lateinit var monitor: NetworkMonitor
            // lateinit lets the handover callback pass its own monitor, which onHandover compares
            // with networkMonitor to ignore a monitor that was replaced.
            monitor = NetworkMonitor(
                connectivity,
                onPhysicalNetworkChanged = { _, _ -> physicalNetworkEpoch++ },
                onUnderlyingNetworksChanged = { networks, identity, _ ->
                    physicalNetwork = identity
                    SystemDnsEndpointResolver.setPreferredPhysicalNetwork(identity?.network)
                    sessions.lifecycleSession()?.owner?.setUnderlyingNetworks(networks)
                },
                onNetworkLost = { journal(Event.NETWORK_LOST, Reason.NO_NETWORK, networkAvailable = false) },
                onHandover = { identity, type -> onHandover(monitor, identity, type) },
                onPhysicalNetworkReadinessChanged = { _, _, transition ->
                    // A pending handover of this network carries the recovery on itself.
                    if (transition.becameReadyForRecovery && !transition.recoveryOwnedByHandover) {
                        // Resumes only when the network became ready and no pending handover owns
                        // the recovery.
                        resumeWaitingTunRecovery()
                    }
                }
            )
            networkMonitor = monitor
            // False only means another delivery finishes the registration.
            monitor.register()
        }
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) =
                onScreenChanged(context, screenOn = intent.action == Intent.ACTION_SCREEN_ON)
        }.also {
            // System broadcasts only, so no export flag is needed.
            context.registerReceiver(
                it,
                IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) }
            )
        }
    }

    private fun stopKeepingUp(context: Context) {
        // Unregistered before the fields are cleared, so no callback of this run arrives after the
        // stop.
        networkMonitor?.unregister()
        networkMonitor = null
        physicalNetwork = null
        SystemDnsEndpointResolver.setPreferredPhysicalNetwork(null)
        // unregisterReceiver throws for a receiver that is not registered; runCatching ignores
        // that.
        screenReceiver?.let { runCatching { context.applicationContext.unregisterReceiver(it) } }
        screenReceiver = null
        // Cancelling the job ends the health loop, and its finally block closes any wake lock it
        // held.
        healthJob?.cancel()
        healthJob = null
    }

    /**
     * The device moved to another physical network. A core that can be reused there is kept and
     * verified with a short probe; otherwise it reloads. A tun recovery waiting for a network goes
     * on instead. Under automatic selection the handover's plan also holds the other locations, for
     * a failover should the core fail its verification.
     */
    private fun onHandover(
        monitor: NetworkMonitor,
        identity: NetworkMonitor.PhysicalNetworkIdentity,
        type: NetworkMonitor.PhysicalNetworkType
    ) {
        // Journaled before the staleness check, so even a stale monitor's handover is recorded.
        journal(Event.NETWORK_AVAILABLE, networkAvailable = true)
        if (monitor !== networkMonitor) return
        // A tun recovery waiting for a network takes the handover for itself, and no reload runs.
        if (tunRecoveryPaused) return resumeWaitingTunRecovery()
        val selected = MmkvManager.getSelectServer() ?: return
        // Manual selection gives a plan with only the selected server, so a failure cannot switch
        // locations.
        val candidates = if (MmkvManager.isAutomaticServerSelection()) automaticCandidates() else emptyList()
        // Example: selected S with candidates [A, B] gives the plan [S, A, B].
        val plan = HandoverFailoverPlan(listOf(selected) + candidates).also { handoverPlan = it }
        val running = runningCore.snapshot()
        // Reuse needs the running core to be the selected server, still running, with no reload
        // under way; its endpoint DNS policy is weighed too.
        if (running != null && CoreHandoverReusePolicy.canReuse(
                running.guid, selected, isRunning(), activeReload != null, running.metadata.usesSystemDnsForEndpoint
            )
        ) {
            plan.chooseForRunningCore(selected)
            // A kept core is verified with short probes, and a success there is cached for the new
            // network's type.
            startHealthMonitor(running, reuse = true, handover = identity to type)
            return
        }
        plan.choose(selected)
        val session = sessions.lifecycleSession() ?: return
        journal(Event.RECOVERY_STARTED, networkAvailable = true)
        // A successful reload clears the handover retry backoff.
        if (reloadCore(session.owner.service, session)) return handoverRetry.reset()
        // A config that could not be built on the new network (its DNS not ready yet) leaves the
        // old core running; an automatic selection tries again with backoff.
        val decision = HandoverRetryPolicy.decideSchedule(
            recoveryCurrent = monitor === networkMonitor && physicalNetwork == identity,
            automaticSelection = MmkvManager.isAutomaticServerSelection(),
            reconnectEnabled = reconnectEnabled(),
            hasUsablePhysicalNetwork = hasUsablePhysicalNetwork(session.owner.service)
        )
        // The schedule decision maps one to one onto the failed-start decision, so the first
        // failure and the later retries share one handler.
        afterFailedHandoverReload(
            monitor,
            identity,
            running?.generation,
            when (decision) {
                HandoverRetryPolicy.ScheduleDecision.SCHEDULED ->
                    HandoverRetryPolicy.FailedStartDecision.RESCHEDULE
                HandoverRetryPolicy.ScheduleDecision.WAIT_FOR_NETWORK ->
                    HandoverRetryPolicy.FailedStartDecision.WAIT_FOR_NETWORK
                HandoverRetryPolicy.ScheduleDecision.STOP -> HandoverRetryPolicy.FailedStartDecision.STOP
                HandoverRetryPolicy.ScheduleDecision.IGNORE_STALE ->
                    HandoverRetryPolicy.FailedStartDecision.IGNORE_STALE
            }
        )
    }

    private fun afterFailedHandoverReload(
        monitor: NetworkMonitor,
        identity: NetworkMonitor.PhysicalNetworkIdentity,
        generation: Long?,
        decision: HandoverRetryPolicy.FailedStartDecision
    ) {
        when (decision) {
            HandoverRetryPolicy.FailedStartDecision.RESCHEDULE -> {
                // Issues the token for this network, carrying the retry index and the delay that
                // is journaled and waited below.
                val token = handoverRetry.next(identity)
                journal(Event.RETRY_SCHEDULED, Reason.RETRY_PENDING, token.retryIndex, token.delayMillis)
                keepUpScope.launch {
                    delay(token.delayMillis)
                    val session = sessions.lifecycleSession()
                    // After the delay everything is checked again. The token must still be the
                    // latest for the current network, the lifecycle, monitor and core instance
                    // must be unchanged, and no reload may be running.
                    val wake = HandoverRetryPolicy.decideWake(
                        exactRetry = physicalNetwork?.let { handoverRetry.consumeIfCurrent(token, it) } == true,
                        lifecycleCurrent = session != null,
                        monitorCurrent = monitor === networkMonitor,
                        coreInstanceCurrent = generation != null && runningCore.matches(generation),
                        coreRunning = isRunning(),
                        reloadInProgress = activeReload != null,
                        automaticSelection = MmkvManager.isAutomaticServerSelection(),
                        reconnectEnabled = reconnectEnabled(),
                        hasUsablePhysicalNetwork = session != null && hasUsablePhysicalNetwork(session.owner.service)
                    )
                    if (
                        wake == HandoverRetryPolicy.WakeDecision.START_RETRY &&
                        reloadCore(session!!.owner.service, session)
                    ) {
                        handoverRetry.reset()
                    } else {
                        // A retry that did not start goes back through afterFailedStart, so
                        // retries chain until one succeeds or a stop, stale or wait decision ends
                        // them.
                        afterFailedHandoverReload(
                            monitor, identity, generation, HandoverRetryPolicy.afterFailedStart(wake)
                        )
                    }
                }
            }
            // Nothing is scheduled; a later network change brings the next handover.
            HandoverRetryPolicy.FailedStartDecision.WAIT_FOR_NETWORK ->
                journal(Event.WAITING_FOR_NETWORK, Reason.NO_NETWORK)
            HandoverRetryPolicy.FailedStartDecision.STOP ->
                sessions.lifecycleSession()?.let { stopForRecovery(it, Reason.RECONNECT_DISABLED) }
            HandoverRetryPolicy.FailedStartDecision.IGNORE_STALE -> Unit
        }
    }

    /**
     * Probes the core of [instance] through its loopback proxy: a verification round after its
     * start (short probes for a core kept through a handover or a tun recovery), then one probe a
     * minute. An engine found stopped recovers as a core failure; the failure limit ends in
     * [recoverFromHealthFailure]. With the screen off a round holds a bounded wake lock.
     */
    @Synchronized
    private fun startHealthMonitor(
        instance: RunningCoreTracker.Instance<RuntimeCoreMetadata>,
        reuse: Boolean,
        handover: Pair<NetworkMonitor.PhysicalNetworkIdentity, NetworkMonitor.PhysicalNetworkType>? = null
    ) {
        // The old loop and the probes of older cores are cancelled first, so each core has exactly
        // one loop.
        healthJob?.cancel()
        // Cancels probes of every earlier generation; probes of this one keep running.
        healthProbe.cancelThrough(instance.generation - 1)
        // Fresh failure counts for each round, published through health for connectionState.
        val policy = ConnectionHealthPolicy(HEALTH_FAILURE_LIMIT, HEALTH_FAILURE_LIMIT).also { health = it }
        // The network epoch at the start; a failover decided after the network changed is dropped.
        val epoch = physicalNetworkEpoch
        healthJob = keepUpScope.launch {
            val job = coroutineContext[Job]
            var lease: BoundedWakeLockLease? = null
            try {
                while (true) {
                    // An engine that died is handled first and ends the loop; recoverStoppedCore
                    // schedules its own restart.
                    if (recoverStoppedCore(instance)) return@launch
                    val endpoint = instance.metadata.healthProxyEndpoint
                    val decision = RuntimeHealthEndpointPolicy.decide(
                        runningCore.matches(instance.generation) && isRunning(),
                        endpoint != null
                    )
                    // The loop ends when the core was replaced or stopped, or when the config has
                    // no health endpoint.
                    if (endpoint == null || decision != RuntimeHealthEndpointPolicy.Decision.PROBE) return@launch
                    // Reuse shortens only the probes before the first verification; once verified,
                    // the steady timeouts apply.
                    val verificationReuse = reuse && !policy.isVerified
                    // One lease per round, kept across its retries, and only while a session owns
                    // the lifecycle; it is also published as recoveryLease so a reload in the
                    // round takes none.
                    lease = lease ?: sessions.lifecycleSession()?.let { session ->
                        val timeouts = ConnectionProbeTimeoutPolicy.roundTimeoutsMillis(
                            policy.isVerified, true, verificationReuse, HEALTH_FAILURE_LIMIT
                        )
                        // Its bound comes from the round's probe timeouts together with the retry
                        // delay between them.
                        acquireBoundedWakeLock(
                            session.owner.service,
                            "com.fluffytunnel.android:health",
                            BoundedWakeLockPolicy.healthCheckTimeoutMillis(timeouts, HEALTH_RETRY_DELAY_MS)
                        )
                    }?.also { recoveryLease = it }
                    // Probes the primary test URL, then the fallback, through the core's loopback
                    // proxy; a negative delay means the probe failed.
                    val result = healthProbe.measureWithFallback(
                        SettingsManager.getDelayTestUrl(),
                        SettingsManager.getDelayTestUrl(true),
                        endpoint.asProxy(),
                        ConnectionProbeTimeoutPolicy.timeoutMillis(
                            policy.isVerified, true, verificationReuse, policy.consecutiveFailures
                        ),
                        instance.generation
                    )
                    // A result that arrives after the core was replaced is discarded.
                    if (!runningCore.matches(instance.generation)) return@launch
                    // With the limit of 3, the first two failures in a row retry after a second
                    // and the third ends in recovery. VERIFIED updates the recovery state, and
                    // HEALTHY changes nothing.
                    when (policy.record(result.delayMillis >= 0L)) {
                        ConnectionHealthPolicy.Decision.RETRY -> {
                            journal(
                                Event.HEALTH_CHECK_FAILED,
                                Reason.HEALTH_CHECK_FAILED,
                                attempt = policy.consecutiveFailures
                            )
                            // A retry skips the lease release and the minute wait, keeping the
                            // same lease.
                            delay(HEALTH_RETRY_DELAY_MS)
                            continue
                        }
                        ConnectionHealthPolicy.Decision.STOP -> {
                            journal(
                                Event.HEALTH_CHECK_FAILED,
                                Reason.HEALTH_CHECK_FAILED,
                                attempt = policy.consecutiveFailures
                            )
                            return@launch recoverFromHealthFailure(instance, job, epoch)
                        }
                        ConnectionHealthPolicy.Decision.VERIFIED -> {
                            // A verified core clears the handover plan and the engine-restart
                            // backoff, so the next failure starts from scratch.
                            recoveryState = ConnectionRecoveryPolicy.markVerified(recoveryState)
                            handoverPlan = null
                            coreFailureRecovery.reset()
                            journal(Event.CONNECTED)
                            // A core kept through a handover and verified there is the new network's last success.
                            if (handover != null && HandoverCacheAttributionPolicy.shouldCache(
                                    result.delayMillis >= 0L,
                                    handover.first,
                                    physicalNetwork,
                                    instance.generation,
                                    runningCore.snapshot()?.generation
                                )
                            ) {
                                // Stored under the network type's storage key.
                                MmkvManager.setLastSuccessfulServer(handover.second.storageKey, instance.guid)
                            }
                        }
                        ConnectionHealthPolicy.Decision.HEALTHY -> Unit
                    }
                    // The round is over: a reload while waiting for the next one takes its own wake lock.
                    if (recoveryLease === lease) recoveryLease = null
                    lease?.close()
                    lease = null
                    // Normally a minute, longer while the cooldown after a recent switch holds the
                    // probe back.
                    delay(failoverCooldown.healthyProbeDelay(HEALTH_PROBE_INTERVAL_MS, SystemClock.elapsedRealtime()))
                }
            } finally {
                // Cancellation ends here too, so no lease outlives its loop.
                if (recoveryLease === lease) recoveryLease = null
                lease?.close()
            }
        }
    }

    /**
     * An engine that stopped with no stop or reload asking for it: the core starts again after a
     * backoff, waits for a network, or the VPN stops. True when the core was found stopped.
     */
    private suspend fun recoverStoppedCore(instance: RunningCoreTracker.Instance<RuntimeCoreMetadata>): Boolean {
        val session = sessions.lifecycleSession() ?: return false
        // Non-null only for a core that is down for the tracked instance, with no reload or stop
        // in progress and the lifecycle still current.
        CoreLivenessPolicy.unexpectedStoppedGeneration(
            coreIsRunning = coreController?.isRunning == true,
            trackedCoreGeneration = runningCore.snapshot()?.generation?.takeIf { it == instance.generation },
            reloadInProgress = activeReload != null,
            stopping = pendingStopCallback != null,
            lifecycleCurrent = sessions.isLifecycleOwner(session.owner, session.token)
        ) ?: return false
        journal(Event.CORE_FAILURE, Reason.CORE_STOPPED)
        val context = session.owner.service
        // The token ties this failure's backoff to the session, the VPN run, the network and the
        // guid.
        val token = coreFailureRecovery.next(failureIdentity(session, instance.guid))
        when (
            CoreFailureRecoveryPolicy.decide(
                lifecycleCurrent = true,
                explicitStopInProgress = MmkvManager.isConditionalVpnStopPending(),
                reconnectEnabled = reconnectEnabled(),
                transportActive = session.owner.isTransportActive,
                physicalNetworkReady = hasUsablePhysicalNetwork(context)
            )
        ) {
            CoreFailureRecoveryPolicy.Decision.SCHEDULE -> {
                journal(Event.RETRY_SCHEDULED, Reason.CORE_STOPPED, token.retryIndex, token.delayMillis)
                delay(token.delayMillis)
                val current = sessions.lifecycleSession()?.let { failureIdentity(it, runningCore.runningGuid()) }
                // After the wait, the restart happens only when the token is still the latest for
                // the same session, run, network and running guid.
                if (coreFailureRecovery.consumeIfCurrent(token, current)) reloadCore(context, session)
            }
            CoreFailureRecoveryPolicy.Decision.WAIT_FOR_NETWORK -> journal(Event.WAITING_FOR_NETWORK, Reason.NO_NETWORK)
            CoreFailureRecoveryPolicy.Decision.STOP -> stopForRecovery(session, Reason.RECONNECT_DISABLED)
            CoreFailureRecoveryPolicy.Decision.IGNORE_STALE -> Unit
        }
        // True even when no restart follows, so the health loop ends in every case.
        return true
    }

    private fun failureIdentity(session: ServiceSessionTracker.Session<ServiceControl>, guid: String?) =
        CoreFailureRecoveryIdentity(session.token, lifecycleGeneration, physicalNetworkEpoch, guid)

    /**
     * The health check failed: the VPN stops (reconnect off), waits for a network, fails over to
     * another location (automatic selection) or reloads once until the core is verified again.
     */
    private fun recoverFromHealthFailure(
        instance: RunningCoreTracker.Instance<RuntimeCoreMetadata>,
        job: Job?,
        epoch: Long
    ) {
        val session = sessions.lifecycleSession() ?: return
        val context = session.owner.service
        val reconnect = reconnectEnabled()
        val decision = ConnectionRecoveryPolicy.decide(
            recoveryState,
            reconnect,
            hasUsablePhysicalNetwork(context),
            MmkvManager.isAutomaticServerSelection()
        )
        when (decision) {
            ConnectionRecoveryPolicy.Decision.STOP ->
                stopForRecovery(session, if (reconnect) Reason.HEALTH_CHECK_FAILED else Reason.RECONNECT_DISABLED)
            ConnectionRecoveryPolicy.Decision.WAIT_FOR_NETWORK ->
                journal(Event.WAITING_FOR_NETWORK, Reason.NO_NETWORK, networkAvailable = false)
            ConnectionRecoveryPolicy.Decision.RELOAD -> {
                // Marked before the reload, so the next failure of this core does not try a second
                // automatic reload.
                recoveryState = ConnectionRecoveryPolicy.markAutomaticReloadAttempted(recoveryState)
                journal(Event.RECOVERY_STARTED, Reason.HEALTH_CHECK_FAILED)
                reloadCore(context, session)
            }
            ConnectionRecoveryPolicy.Decision.FAILOVER -> {
                // A core kept through a handover reloads first; then the next location, primary
                // before reserve, one the handover has not tried and not cooling down after a failure.
                val now = SystemClock.elapsedRealtime()
                // A snapshot, because a concurrent handover may replace handoverPlan.
                val handover = handoverPlan
                // A core kept through a handover gets one reload first; only after that is the
                // failed node cooled down and the next eligible candidate chosen.
                val next = handover?.takeReusedCoreReload() ?: run {
                    failoverCooldown.markFailed(instance.guid, now)
                    autoConfigRecoveryPlan(
                        instance.guid,
                        failoverCooldown.eligible(automaticCandidates(), now),
                        ::nodeKey,
                        ReserveTierPolicy::isReserve
                    ).nextConfigAlternative(handover)
                } ?: return stopForRecovery(session, Reason.CANDIDATES_EXHAUSTED)
                // Everything is checked again after choosing: a reload under way, a newer health
                // job, another lifecycle owner, a new core or a network change makes this failover
                // stale.
                if (!ConnectionMonitorIdentityPolicy.allowsFailover(
                        reloadInProgress = activeReload != null,
                        monitorCurrent = job === healthJob,
                        lifecycleCurrent = sessions.isLifecycleOwner(session.owner, session.token),
                        expectedCoreGeneration = instance.generation,
                        runningCoreGeneration = runningCore.snapshot()?.generation,
                        expectedPhysicalNetworkEpoch = epoch,
                        currentPhysicalNetworkEpoch = physicalNetworkEpoch
                    )
                ) {
                    return
                }
                journal(Event.RECOVERY_STARTED, Reason.HEALTH_CHECK_FAILED)
                // Written before reloadCore, which reads the selection to build the new config.
                MmkvManager.setSelectServer(next)
                failoverCooldown.markSwitched(now)
                reloadCore(context, session)
            }
        }
    }

    /** Recovery gave up: the UI hears of the failure and the VPN service stops. */
    private fun stopForRecovery(session: ServiceSessionTracker.Session<ServiceControl>, reason: Reason) {
        LogUtil.w(AppConfig.TAG, "Connection recovery gave up ($reason); stopping the VPN")
        journal(Event.RETRY_SKIPPED, reason)
        val context = session.owner.service
        MessageUtil.sendMsg2UI(context, MSG_STATE_START_FAILURE, context.getString(R.string.toast_services_failure))
        session.owner.stopService()
    }

    private fun automaticCandidates(): List<String> =
        VpnConnectionLocationResolver.automaticSelectionLocations().map { it.guid }

    /**
     * A guid that is not stored still gets a key, built from empty remarks and a null server.
     */
    private fun nodeKey(guid: String): String =
        MmkvManager.decodeServerConfig(guid)
            .let { DownloadSpeedSelection.nodeKey(guid, it?.remarks.orEmpty(), it?.server) }

    /**
     * Reconnect defaults to on when the setting was never written.
     */
    private fun reconnectEnabled(): Boolean = MmkvManager.decodeSettingsBool("pref_reconnect_on_error", true)

    /**
     * Screen off arms the wake recovery once the device is known to be non-interactive (a screen-off
     * still read as interactive is looked at once more a moment later). Screen on after a long
     * sleep, or after a long suspend the clocks show, reloads the core if it is still the one that
     * went to sleep.
     */
    private fun onScreenChanged(context: Context, screenOn: Boolean, settleAttempted: Boolean = false) {
        val identity = wakeSnapshot()?.coreIdentity
        val sample = clockSample()
        // Null when there is no PowerManager; the signal policy decides how an unknown state
        // counts.
        val interactive = context.getSystemService(PowerManager::class.java)?.isInteractive
        if (!screenOn) {
            // With no lifecycle owner or no running core there is nothing to arm.
            if (identity == null) return
            if (WakeSystemSignalPolicy.shouldArmScreenOff(interactive)) {
                wakeRecovery.onScreenOff(sample.elapsedRealtimeMillis, identity)
                suspendGaps.onSuspendStart(sample, identity)
            } else if (
                WakeSystemSignalPolicy.shouldRetryScreenOff(interactive, authoritativeScreenOff = true, settleAttempted)
            ) {
                // Retried only once, because the retry passes settleAttempted = true.
                Handler(Looper.getMainLooper()).postDelayed(
                    { onScreenChanged(context, screenOn = false, settleAttempted = true) },
                    SCREEN_OFF_SETTLE_MS
                )
            }
            return
        }
        // Both detectors are fed. The screen-off-to-on gap decides first; a long suspend gap is
        // asked only when that gives no token.
        val suspended = suspendGaps.onInteractive(sample, identity)
        val token = wakeRecovery.onScreenOn(sample.elapsedRealtimeMillis, identity)
            ?: suspended?.let { wakeRecovery.onLongSuspend(it, identity) }
            ?: return
        val session = sessions.lifecycleSession() ?: return
        // consumeIfCurrent lets one token trigger only one reload.
        if (!wakeRecovery.consumeIfCurrent(token)) return
        journal(Event.RECOVERY_STARTED)
        // The screen broadcast arrives on the main thread, so the reload runs in the background
        // scope instead.
        keepUpScope.launch {
            // The same-core test runs at the last moment, so a core that was replaced since the
            // wake is not reloaded again.
            reloadCore(session.owner.service, session) {
                WakeRuntimeCommitPolicy.isSameCore(token.identity, wakeSnapshot())
            }
        }
    }

    /**
     * Null without a lifecycle owner or a running core.
     */
    private fun wakeSnapshot(): WakeRuntimeSnapshot? {
        val session = sessions.lifecycleSession() ?: return null
        val instance = runningCore.snapshot() ?: return null
        return WakeRuntimeSnapshot(
            WakeCoreIdentity(session.token, lifecycleGeneration, instance.generation),
            physicalNetworkEpoch
        )
    }

    /**
     * elapsedRealtime counts deep sleep and uptimeMillis does not, so the gap between them widens
     * during a suspend.
     */
    private fun clockSample() = SuspendClockSample(SystemClock.elapsedRealtime(), SystemClock.uptimeMillis())

    /**
     * Each entry also records the selection mode and the current lifecycle token beside the event.
     */
    private fun journal(
        event: Event,
        reason: Reason? = null,
        attempt: Int? = null,
        delayMillis: Long? = null,
        networkAvailable: Boolean? = null
    ) = RecoveryJournal.record(
        event,
        reason,
        attempt,
        delayMillis,
        MmkvManager.isAutomaticServerSelection(),
        networkAvailable,
        sessions.lifecycleSession()?.token
    )

    //endregion
}
