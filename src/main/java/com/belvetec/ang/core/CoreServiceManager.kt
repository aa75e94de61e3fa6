package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.service.AutomaticSelectionRuntime
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.service.NetworkMonitor
import com.belvetec.ang.service.RuntimeHealthProxyEndpoint
import com.belvetec.ang.service.VpnLauncherShortcutPublisher
import com.belvetec.ang.service.VpnStartupResult
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.google.gson.JsonParser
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
    const val ACTION_SERVICE = "com.fluffytunnel.android.action.service"
    private const val EXTRA_KEY = "key"
    private const val EXTRA_SESSION_TOKEN = "fluffy_service_session_token"

    // Commands carried by the service-action broadcast (the notification sends 4 and 5; 71 carries
    // the selection's request id).
    private const val MSG_STATE_QUERY = 1
    private const val MSG_STATE_STOP = 4
    private const val MSG_STATE_RESTART = 5
    private const val MSG_CANCEL_SELECTION = 71
    private const val EXTRA_REQUEST_ID = "fluffy_auto_selection_request_id"

    // UI messages: state replies, start success, stop success (the shortcut and tile map them).
    private const val MSG_STATE_RUNNING = 11
    private const val MSG_STATE_NOT_RUNNING = 12
    private const val MSG_STATE_START_SUCCESS = 31
    private const val MSG_STATE_WAITING = 33
    private const val MSG_STATE_STOP_SUCCESS = 41
    private const val MSG_CONDITIONAL_STOP_COMPLETED = 78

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

    private val sessions = ServiceSessionTracker<ServiceControl>()
    private val runningCore = RunningCoreTracker<RuntimeCoreMetadata>()

    /** Guards the controller: starts, stops and reload replacements run one at a time. */
    private val coreLock = Any()
    @Volatile
    private var coreController: CoreController? = null
    private var coreInterface: ParcelFileDescriptor? = null
    @Volatile
    private var outboundTags: List<String> = emptyList()
    /** Completes the stop that stopCoreLoop asked for when the engine reports its shutdown. */
    @Volatile
    private var pendingStopCallback: (() -> Unit)? = null
    @Volatile
    private var tunRecoveryPaused = false

    private val reloadLock = Any()
    @Volatile
    private var activeReload: CoreReloadAdmissionIdentity? = null

    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long = 0L

        override fun shutdown(): Long {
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

    @get:JvmName("coreRunning")
    val isRunning: Boolean
        get() = isRunning()

    fun isRunning(): Boolean = coreController?.isRunning == true && runningCore.snapshot() != null

    @get:JvmName("runningGuid")
    val runningServerGuid: String?
        get() = getRunningServerGuid()

    fun getRunningServerGuid(): String? = runningCore.runningGuid()

    /** A tun recovery or a reload is under way. */
    fun isConnectionRecoveryActive(): Boolean = tunRecoveryPaused || activeReload != null

    private fun connectionState(): ServiceConnectionState = ServiceConnectionStateResolver.resolve(
        coreRunning = isRunning(),
        connectionVerified = !isConnectionRecoveryActive(),
        transportActive = getAttachedServiceControl()?.isTransportActive == true,
        recoveryActive = isConnectionRecoveryActive(),
        backgroundStartPending = (getAttachedServiceControl() as? CoreVpnService)?.isBackgroundConnectionPending() == true
    )

    fun isConnectionReadyForUi(): Boolean = connectionState() == ServiceConnectionState.RUNNING

    /** Counters of every outbound of the running config, both directions; each read resets them. */
    fun queryAllOutboundTrafficStats(): List<OutboundTrafficStat> {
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
        if (MmkvManager.decodeServerConfig(guid) == null) return false
        MmkvManager.setSelectServer(guid)
        val admissionId = MmkvManager.beginVpnMutationAdmission() ?: return false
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
        if (!MmkvManager.isAutoSelectionRequestCurrent(requestId)) return false
        MmkvManager.setVpnConnectionRequested(true)
        return startVpnService(
            context,
            Intent(context, CoreVpnService::class.java)
                .putExtra("fluffy_deferred_vpn_start", true)
                .putExtra("fluffy_auto_selection_request_id", requestId)
        )
    }

    private fun startVpnService(context: Context, intent: Intent): Boolean = try {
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
        val claim = ExplicitVpnStopClaim.acquire(
            MmkvManager.getAutoSelectionRequestId(),
            MmkvManager::finishAutoSelectionRequestIfCurrent,
            MmkvManager::claimConditionalVpnStopIfNoAutoSelection
        ) ?: return false
        LogUtil.i(AppConfig.TAG, "VPN stop claimed at ${claim.stopAt}")
        CoreTestService.cancelForExplicitVpnStop(context)
        VpnLauncherShortcutPublisher.schedule(context, false)
        val control = getAttachedServiceControl()
        if (control != null) {
            control.stopService()
        } else if (MmkvManager.completeConditionalVpnStop()) {
            MessageUtil.sendMsg2UI(context, MSG_CONDITIONAL_STOP_COMPLETED, "")
        }
        return true
    }

    /**
     * Ends the automatic selection of [requestId] (or the stored one). A VPN service prepared for it
     * that carries no tunnel yet goes with it, unless the cancel decision keeps an existing VPN.
     */
    fun cancelAutomaticSelection(context: Context, requestId: String? = null) {
        if (servedElsewhere(context, AutomaticSelectionRuntime.workerAlive(context))) {
            sendServiceCommand(context, MSG_CANCEL_SELECTION) { putExtra(EXTRA_REQUEST_ID, requestId) }
        } else {
            cancelSelectionHere(context, requestId)
        }
    }

    private fun cancelSelectionHere(context: Context, requestId: String?) {
        val expectedRequestId = requestId ?: MmkvManager.getAutoSelectionRequestId() ?: return
        val decision = CoreTestService.cancelForUi(context, expectedRequestId, authoritative = requestId == null)
        if (!decision.cancel) return
        MmkvManager.finishAutoSelectionRequestIfCurrent(expectedRequestId)
        if (decision.preserveExistingVpn || isServiceLifecycleActive()) return
        MmkvManager.setVpnConnectionRequested(false)
        getAttachedServiceControl()?.stopService()
    }

    /** Answers the service-action broadcast in the service process; nothing here forwards it again. */
    internal fun handleServiceCommand(context: Context, intent: Intent) {
        // A notification of an older session carries its token; it no longer acts.
        val sessionToken = intent.getLongExtra(EXTRA_SESSION_TOKEN, 0L)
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
            MSG_STATE_RESTART -> sessions.lifecycleSession()?.let { reloadCore(context, it) }
            MSG_CANCEL_SELECTION -> cancelSelectionHere(context, intent.getStringExtra(EXTRA_REQUEST_ID))
        }
    }

    /**
     * True in a process (the screens') that has no VPN service of its own while the service process
     * runs one (or, with [workerAlive], the selection worker).
     */
    private fun servedElsewhere(context: Context, workerAlive: Boolean = false): Boolean =
        getAttachedServiceControl() == null && (workerAlive || AutomaticSelectionRuntime.vpnProcessAlive(context))

    private fun sendServiceCommand(context: Context, key: Int, extras: Intent.() -> Unit = {}): Boolean = runCatching {
        context.sendBroadcast(Intent(ACTION_SERVICE).setPackage(context.packageName).putExtra(EXTRA_KEY, key).apply(extras))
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
        synchronized(coreLock) {
            if (!sessions.claimLifecycle(service, sessionToken)) return false
            if (coreController?.isRunning == true) return true
            val context = service.service
            CoreNativeManager.initCoreEnv(context)
            val prepared = MmkvManager.getSelectServer()?.let { prepareCore(context, it) }
            if (prepared == null) {
                (service as? CoreVpnService)?.recordCoreStartupFailure(VpnStartupResult.INVALID_CONFIGURATION)
                sessions.releaseLifecycle(service, sessionToken)
                return false
            }
            coreInterface = vpnInterface
            tunRecoveryPaused = false
            if (!startController(prepared)) {
                sessions.releaseLifecycle(service, sessionToken)
                return false
            }
            MmkvManager.setVpnConnectionRequested(true)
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
            if (!sessions.releaseLifecycle(service, sessionToken)) return false
            tunRecoveryPaused = false
            coreInterface = null
            val controller = coreController ?: return false
            val stopped = stopController(controller, onStopped)
            MessageUtil.sendMsg2UI(service.service, MSG_STATE_STOP_SUCCESS, "")
            return stopped
        }
    }

    /**
     * Restarts the running core with the current selection. The new config is built before the
     * old core stops; a second request equal to one under way is covered by it. Another process
     * hands the request to the service process.
     */
    fun reloadVService(context: Context): Boolean {
        val session = sessions.lifecycleSession()
            ?: return servedElsewhere(context) && sendServiceCommand(context, MSG_STATE_RESTART)
        return reloadCore(context, session)
    }

    private fun reloadCore(context: Context, session: ServiceSessionTracker.Session<ServiceControl>): Boolean {
        val guid = MmkvManager.getSelectServer() ?: return false
        val identity = CoreReloadAdmissionIdentity(
            physicalNetworkEpoch = 0L,
            selectedGuid = guid,
            selectedGeneration = MmkvManager.getSelectedServerSnapshot()?.revision ?: 0L,
            automatic = MmkvManager.isAutomaticServerSelection(),
            country = MmkvManager.getAutomaticSelectionCountryId(),
            subscription = MmkvManager.decodeSettingsString("cache_subscription_id", "").orEmpty(),
            selectionRequestId = MmkvManager.getAutoSelectionRequestId()
        )
        synchronized(reloadLock) {
            if (CoreReloadCoalescingPolicy.isCovered(activeReload, identity)) return true
            activeReload = identity
        }
        try {
            var prepared: PreparedCore? = null
            var stoppedOld = false
            var started = false
            val replaced = replaceCoreAfterPreparation(
                coreLock,
                prepare = { prepareCore(session.owner.service, guid).also { prepared = it } },
                canStop = { prepared != null && sessions.isLifecycleOwner(session.owner, session.token) },
                stop = {
                    stoppedOld = true
                    coreController?.let { stopController(it) {} }
                },
                canStart = { coreInterface != null },
                start = { core -> started = startController(core!!) }
            )
            if (replaced && started) {
                onCoreStarted(session.owner, session.token, prepared!!)
                return true
            }
            // A reload that stopped the old core and could not start the new one leaves the session
            // without a core: the service stops rather than hold a tunnel to nowhere.
            if (stoppedOld) {
                MessageUtil.sendMsg2UI(context, 32, context.getString(R.string.toast_services_failure))
                session.owner.stopService()
            }
            return false
        } finally {
            synchronized(reloadLock) {
                if (activeReload === identity) activeReload = null
            }
        }
    }

    private fun prepareCore(context: Context, guid: String): PreparedCore? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        // The config carries the loopback inbound through which the account client reaches its API.
        val config = CoreConfigManager.getV2rayConfig(context, guid).takeIf { it.status } ?: return null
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
        val descriptor = coreInterface ?: return false
        val controller = CoreNativeManager.newCoreController(coreCallback)
        return try {
            controller.startLoop(prepared.content, descriptor.fd)
            coreController = controller
            outboundTags = prepared.outboundTags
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
        runningCore.clearBeforeStop()
        coreController = null
        outboundTags = emptyList()
        if (!controller.isRunning) return false
        pendingStopCallback = onStopped
        val stopped = CoreStopRetry.stop(
            maxAttempts = 3,
            isRunning = { controller.isRunning },
            stopAttempt = { controller.stopLoop() },
            onAttemptFailure = { attempt, error -> LogUtil.w(AppConfig.TAG, "Core stop attempt $attempt failed", error) }
        )
        if (!stopped) pendingStopCallback = null
        return stopped
    }

    private fun onCoreStarted(service: ServiceControl, sessionToken: Long, prepared: PreparedCore) {
        LogUtil.i(AppConfig.TAG, "Core started for ${prepared.guid}")
        NotificationManager.refreshTitle(service.service, sessionToken, prepared.profile)
        NotificationManager.startSpeedNotification(service.service, sessionToken)
        MessageUtil.sendMsg2UI(service.service, MSG_STATE_START_SUCCESS, "")
    }

    //endregion

    //region tun recovery

    /**
     * While CoreVpnService restarts its tun worker, the core keeps its inbounds open for the worker
     * to return to; the runtime counts as recovering, not ready.
     */
    fun pauseForTunRecovery(service: ServiceControl, sessionToken: Long): Boolean {
        if (!sessions.isLifecycleOwner(service, sessionToken)) return false
        tunRecoveryPaused = true
        return true
    }

    fun isPhysicalNetworkReadyForTunRecovery(service: ServiceControl, sessionToken: Long): Boolean {
        if (!sessions.isLifecycleOwner(service, sessionToken)) return false
        val connectivity = service.service.getSystemService(ConnectivityManager::class.java) ?: return false
        return NetworkMonitor.hasUsablePhysicalNetwork(connectivity)
    }

    fun resumeAfterTunRecovery(service: ServiceControl, sessionToken: Long) {
        if (sessions.isLifecycleOwner(service, sessionToken)) tunRecoveryPaused = false
    }

    //endregion
}
