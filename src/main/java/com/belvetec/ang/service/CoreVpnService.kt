/*
 * Runs the Android VPN service: it establishes the tun interface, optionally starts an HEV
 * tun2socks worker on it, and hands the descriptor to CoreServiceManager, which runs the core loop
 * under this instance's session token. onStartCommand sorts each start into a direct, deferred,
 * promotion, boot or system path. Boot and system starts poll on the main looper until a physical
 * network or a free selection slot lets QuickSettingsConnectionCoordinator take over. When the tun
 * worker exits, a recovery loop guarded by a generation counter pauses the core, retries with
 * TunRestartPolicy delays and resumes the core after a restart. Teardown goes through
 * stopAllService, which sets teardownRequested once under tunLifecycleLock and then shuts the
 * detached resources down through ServiceLifecycleSafety.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.os.SystemClock
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.contracts.Tun2SocksControl
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.CoreServiceManager.MSG_CONDITIONAL_STOP_COMPLETED
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_NOT_RUNNING
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_WAITING
import com.belvetec.ang.core.VpnNotificationStartupPolicy
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.MyContextWrapper
import com.belvetec.ang.util.RecoveryJournal
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * VPN service for core connectivity.
 *
 * This service manages the core loop independently from UI components,
 * ensuring VPN connectivity remains active even when the app UI is closed.
 * It implements ServiceControl to allow the core loop to control the service
 * lifecycle without direct coupling.
 */
class CoreVpnService : VpnService(), ServiceControl {
    companion object {
        /**
         * Compared against the incoming intent's action to mark a start as a boot start for
         * BackgroundVpnStartPolicy.
         */
        const val ACTION_BOOT_CONNECT =
            "com.fluffytunnel.android.action.CONNECT_ON_BOOT"
        /**
         * Read as the boot attempt number of a boot start; -1 is used when the extra is absent,
         * and MmkvManager.isBootConnectionAttemptCurrent later checks it.
         */
        const val EXTRA_BOOT_COUNT =
            "fluffy_boot_count"
        /**
         * Boolean extra; when true, BackgroundVpnStartPolicy may classify the start as PROMOTION,
         * which never establishes a tunnel itself.
         */
        const val EXTRA_PREPARED_VPN_PROMOTION =
            "fluffy_prepared_vpn_promotion"
    }

    /**
     * Mutable state of one boot or system start that is waiting. Later commands update command and
     * startId, but boot keeps the value from the first command. firstBusyAt is the elapsedRealtime
     * in ms when selection was first reported busy, so the busy wait can expire.
     */
    private class BackgroundConnectionRequest(
        var command: VpnStartCommand,
        val boot: Int,
        var startId: Int,
        var firstBusyAt: Long? = null
    )

    /**
     * Written under tunLifecycleLock but read without it in recovery posts, so it is volatile; it
     * is null when no HEV worker runs.
     */
    @Volatile
    private var tun2SocksService: Tun2SocksControl? = null

    /**
     * Established tun descriptor; configureVpnService swaps it, and stopAllService nulls it under
     * the lock before closing it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Set true once an interface is established and false on teardown; TProxyService reads it
     * through the liveness lambda built in runTun2socks.
     */
    private var isRunning = false
    /**
     * Set only by a matching deferred start; failure reports then go to the auto-selection UI
     * tagged with this id.
     */
    private var automaticSelectionRequestId: String? = null
    /**
     * Reset to RETRYABLE_FAILURE at the start of every prepared start; each failing stage
     * overwrites it with a more specific outcome.
     */
    @Volatile
    private var lastStartupResult: VpnStartupResult = VpnStartupResult.RETRYABLE_FAILURE
    /**
     * Serialises teardownRequested transitions, worker replacement and interface replacement
     * between teardown, recovery and reload.
     */
    private val tunLifecycleLock = Any()
    private val tunRestartPolicy = TunRestartPolicy()
    /**
     * Tracks the single cleanup attempt in flight: begin hands out an attempt id or null, and
     * complete or cancel releases it.
     */
    private val tunRecoveryAttempts = TunRecoveryAttemptTracker()
    /**
     * Bumped when recovery starts, when it succeeds and on teardown; each posted recovery runnable
     * captures the value and does nothing if it has changed since.
     */
    private val tunRecoveryGeneration = AtomicLong()
    /**
     * elapsedRealtime when the current cleanup attempt began; used for the once-per-attempt
     * warning after 5 s.
     */
    private var tunRecoveryAttemptStartedAt = 0L
    @Volatile
    private var tunRecoveryPending = false
    @Volatile
    private var teardownRequested = false
    /**
     * True once CoreServiceManager accepted the pause; checkTunRecovery keeps asking until it
     * does.
     */
    private var tunRecoveryPaused = false
    /**
     * Main-looper handler; background polls, network callbacks and all recovery checks run their
     * logic here.
     */
    private val lifecycleHandler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime deadline before which no restart is attempted; checks in between reschedule
     * themselves.
     */
    private var tunRecoveryRetryAt = 0L
    /**
     * The one outstanding recovery check; posting a new one removes the previous one first.
     */
    private var tunRecoveryCheck: Runnable? = null
    /**
     * Makes the WAITING_FOR_NETWORK journal entry appear once per wait instead of every 5 s poll.
     */
    private var tunRecoveryWaitingForNetwork = false
    private var tunRecoveryCleanupWarningReported = false
    /**
     * Registered only while a background start waits for a network; it is cleared in
     * cancelBackgroundConnectionWait.
     */
    private var backgroundNetworkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile
    private var pendingBackgroundConnection: BackgroundConnectionRequest? = null
    /**
     * Returned by CoreServiceManager.attachService in onCreate and passed to every manager,
     * notification and journal call so they can match this instance's attachment.
     */
    private var sessionToken: Long = 0L

    /**
     * One shared Runnable instance, so removeCallbacks can cancel it; when it fires it retries
     * whatever request is still pending.
     */
    private val backgroundConnectionPoll = Runnable {
        pendingBackgroundConnection?.let(::continueBackgroundConnection)
    }

    /**
     * A wait counts only until teardown, so a torn-down instance never claims a pending
     * connection.
     */
    fun isBackgroundConnectionPending(): Boolean =
        pendingBackgroundConnection != null && !teardownRequested

    override fun onCreate() {
        super.onCreate()
        LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Service created")

        // Allow network operations on main thread for VPN service
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy
                .Builder()
                .permitAll()
                .build()
        )

        // Attach to CoreServiceManager with generation token
        sessionToken = CoreServiceManager.attachService(this)
    }

    /**
     * The system withdrew VPN permission. The handler journals it, drops auto-selection, completes
     * any admission id still stored in settings and claims a conditional stop before the forced
     * teardown, which also calls stopSelf.
     */
    override fun onRevoke() {
        LogUtil.w("com.fluffytunnel.android", "StartCore-VPN: Permission revoked")
        RecoveryJournal.record(
            RecoveryJournal.Event.PERMISSION_REVOKED,
            RecoveryJournal.Reason.PERMISSION_REVOKED,
            sessionToken = sessionToken
        )
        MmkvManager.cancelAutoSelectionRequest()
        MmkvManager.decodeSettingsString("pref_vpn_mutation_admission_id")
            ?.takeIf(String::isNotBlank)
            ?.let(MmkvManager::completeVpnMutationAdmission)
        MmkvManager.claimConditionalVpnStopIfNoAutoSelection()
        stopAllService()
    }

    override fun onDestroy() {
        // Cancelled first so no poll or network callback runs against a destroyed service.
        cancelBackgroundConnectionWait()
        LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Service destroyed")
        RecoveryJournal.record(
            RecoveryJournal.Event.SERVICE_DESTROYED,
            sessionToken = sessionToken
        )
        // Non-forced teardown here: it releases worker, core and interface but does not call
        // stopSelf again during destruction.
        if (!teardownRequested) {
            stopAllService(isForced = false)
        }
        // When CoreServiceManager no longer counts this instance as the lifecycle owner, a pending
        // conditional stop is completed and the UI is told.
        if (!CoreServiceManager.ownsServiceLifecycle(this, sessionToken) &&
            MmkvManager.completeConditionalVpnStop()
        ) {
            MessageUtil.sendMsg2UI(this, MSG_CONDITIONAL_STOP_COMPLETED, "")
        }
        cancelNotificationSafely()
        // Each remaining step is wrapped so a failure in one still lets detach and super.onDestroy
        // run.
        ServiceLifecycleSafety.runStep("detach service", ::reportLifecycleFailure) {
            CoreServiceManager.detachService(this, sessionToken)
        }
        ServiceLifecycleSafety.runStep("destroy service", ::reportLifecycleFailure) {
            super.onDestroy()
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Service command received")
        // A null intent means the system restarted a sticky service; the other flags come from the
        // intent's action and extras.
        val command = BackgroundVpnStartPolicy.command(
            hasIntent = intent != null,
            boot = intent?.action == ACTION_BOOT_CONNECT,
            admitted = !intent
                ?.getStringExtra("fluffy_vpn_mutation_admission_id")
                .isNullOrBlank(),
            deferred = intent?.getBooleanExtra(
                "fluffy_deferred_vpn_start",
                false
            ) == true,
            promotion = intent?.getBooleanExtra(
                EXTRA_PREPARED_VPN_PROMOTION,
                false
            ) == true
        )
        // A sticky restart restores the connection only while a connection is still requested and
        // no explicit stop is pending.
        if (
            intent == null &&
            !VpnNotificationStartupPolicy.mayRestoreStickyConnection(
                connectionRequested = MmkvManager.vpnConnectionRequested,
                explicitStopPending = MmkvManager.isConditionalVpnStopPending()
            )
        ) {
            LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Ignoring sticky restart after explicit stop")
            stopAllService()
            return START_NOT_STICKY
        }

        // A start that carries an admission id proceeds only if completing that id succeeds; when
        // completion is refused the start is treated as superseded.
        val requestAdmissionId = intent?.getStringExtra("fluffy_vpn_mutation_admission_id")
            ?.takeIf(String::isNotBlank)
        if (requestAdmissionId != null &&
            !MmkvManager.completeVpnMutationAdmission(requestAdmissionId)
        ) {
            LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Ignoring superseded direct start")
            // For a superseded start, a live session stays sticky and a pending background wait
            // absorbs the command.
            if (CoreServiceManager.isServiceLifecycleActive(this, sessionToken)) {
                return START_STICKY
            }
            if (isBackgroundConnectionPending()) {
                return finishBackgroundCommandWithoutStart(startId)
            }
            // With no other request left in settings, the placeholder is still shown to satisfy
            // the foreground-start requirement, and then the service stops.
            if (MmkvManager.getAutoSelectionRequestId() == null &&
                MmkvManager.decodeSettingsString("pref_vpn_mutation_admission_id")
                    .isNullOrBlank()
            ) {
                showPlaceholderBeforeStop()
                stopAllService()
                return START_NOT_STICKY
            }
            // A newer request is still pending, so the notification stays and the service is left
            // for that request.
            ServiceLifecycleSafety.runStep(
                "show pending replacement",
                ::reportLifecycleFailure
            ) {
                NotificationManager.showNotification(this, sessionToken, null)
            }
            return START_NOT_STICKY
        }

        // A direct user start drops any background wait and clears an earlier teardown so this
        // instance can run again.
        if (command == VpnStartCommand.DIRECT) {
            cancelBackgroundConnectionWait()
            beginRunAfterTeardown()
        }

        // The placeholder is shown while no session is active; if it cannot be shown, the start is
        // abandoned instead of risking a missing foreground notification.
        if (VpnNotificationStartupPolicy.shouldShowConnectingPlaceholder(
                serviceLifecycleActive = CoreServiceManager.isServiceLifecycleActive(this, sessionToken)
            )
        ) {
            val notificationShown = ServiceLifecycleSafety.runBoolean(
                "show notification",
                ::reportLifecycleFailure
            ) {
                NotificationManager.showNotification(this, sessionToken, null)
            }
            if (!notificationShown) {
                reportStartupFailureToUi()
                stopSelfSafely()
                return START_NOT_STICKY
            }
        }

        // A promotion never starts a tunnel; if the session is already live, it only ends any
        // background wait.
        if (command == VpnStartCommand.PROMOTION) {
            if (CoreServiceManager.isServiceLifecycleActive(this, sessionToken)) {
                cancelBackgroundConnectionWait()
            }
            return finishBackgroundCommandWithoutStart(startId)
        }

        if (command == VpnStartCommand.BOOT || command == VpnStartCommand.SYSTEM) {
            return startBackgroundConnection(intent, command, startId)
        }

        // A deferred start waits for the background location test; the request id in its intent
        // must equal the one stored by MmkvManager.
        if (intent?.getBooleanExtra("fluffy_deferred_vpn_start", false) == true) {
            val requestId = intent.getStringExtra("fluffy_auto_selection_request_id")
                .orEmpty()
            val lifecycleActive = CoreServiceManager.isServiceLifecycleActive(this, sessionToken)
            val currentRequestId = MmkvManager.getAutoSelectionRequestId()
            if (currentRequestId != requestId) {
                // For an id mismatch, a pending background wait takes the command, and a different
                // stored id means a newer request superseded this one.
                if (isBackgroundConnectionPending()) {
                    return finishBackgroundCommandWithoutStart(startId)
                }
                if (currentRequestId != null) {
                    LogUtil.i(
                        "com.fluffytunnel.android",
                        "StartCore-VPN: Ignoring superseded deferred start"
                    )
                    return if (lifecycleActive) {
                        START_STICKY
                    } else {
                        START_NOT_STICKY
                    }
                }
                // No stored id at all means the request was cancelled: show and remove the
                // placeholder, then stop this startId unless a session is live.
                LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Ignoring cancelled deferred start")
                if (lifecycleActive) return START_STICKY
                showPlaceholderBeforeStop()
                cancelNotificationSafely()
                stopSelfSafely(startId)
                return START_NOT_STICKY
            }
            // A matching request only records its id here; this path establishes no interface.
            cancelBackgroundConnectionWait()
            beginRunAfterTeardown()
            automaticSelectionRequestId = requestId

            LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: Waiting for background location test")
            return if (VpnNotificationStartupPolicy.shouldKeepStickyForDeferredCommand(
                    serviceLifecycleActive = lifecycleActive
                )
            ) {
                START_STICKY
            } else {
                START_NOT_STICKY
            }
        }

        // Every other command establishes the tunnel now; on failure the notification is removed
        // and only this startId is stopped.
        if (startPreparedVpn()) {
            return START_STICKY
        }
        cancelNotificationSafely()
        stopSelfSafely(startId)
        return START_NOT_STICKY
    }

    private fun startBackgroundConnection(
        intent: Intent?,
        command: VpnStartCommand,
        startId: Int
    ): Int {
        // A repeated command reuses the pending request instead of starting a second wait; SYSTEM
        // replaces BOOT, but the boot count from the first command is kept.
        val pending = pendingBackgroundConnection?.also {
            it.startId = startId
            if (command == VpnStartCommand.SYSTEM) {
                it.command = command
            }
        } ?: BackgroundConnectionRequest(
            command = command,
            boot = intent?.getIntExtra(EXTRA_BOOT_COUNT, -1) ?: -1,
            startId = startId
        )
        return continueBackgroundConnection(pending)
    }

    private fun continueBackgroundConnection(
        request: BackgroundConnectionRequest
    ): Int {
        // Read before any update so the stop calls below use the newest id assigned to this
        // request.
        val startId = request.startId
        // Abandons the wait if teardown began, the session was detached, or a boot request no
        // longer matches the current boot attempt.
        if (
            teardownRequested ||
            !CoreServiceManager.isServiceSessionAttached(this, sessionToken) ||
            (request.command == VpnStartCommand.BOOT &&
                !MmkvManager.isBootConnectionAttemptCurrent(request.boot))
        ) {
            cancelBackgroundConnectionWait()
            return stopBackgroundShellIfIdle(startId)
        }
        // BackgroundVpnStartPolicy decides from a live session, an active worker, a pending stop
        // or an explicit stop this boot whether connecting is still allowed.
        if (!BackgroundVpnStartPolicy.mayConnect(
                lifecycleActive = CoreServiceManager.isServiceLifecycleActive(),
                workerActive = CoreTestService.isAutomaticConnectActive(),
                stopPending = MmkvManager.isConditionalVpnStopPending(),
                explicitlyStoppedThisBoot = MmkvManager.wasVpnExplicitlyStoppedThisBoot()
            )
        ) {
            cancelBackgroundConnectionWait()
            return stopBackgroundShellIfIdle(startId)
        }
        // Gives up once selection has stayed busy past the policy's limit, measured from
        // firstBusyAt.
        if (BackgroundVpnStartPolicy.busyWaitExpired(
                firstBusyAt = request.firstBusyAt,
                nowElapsed = SystemClock.elapsedRealtime()
            )
        ) {
            cancelBackgroundConnectionWait()
            RecoveryJournal.record(
                RecoveryJournal.Event.RETRY_SKIPPED,
                RecoveryJournal.Reason.STALE_REQUEST,
                sessionToken = sessionToken
            )
            return stopBackgroundShellIfIdle(startId)
        }
        // prepare returns null only when permission is already held; an exception is treated as
        // permission missing.
        if (!runCatching { prepare(this) == null }.getOrDefault(false)) {
            cancelBackgroundConnectionWait()
            RecoveryJournal.record(
                RecoveryJournal.Event.RETRY_SKIPPED,
                RecoveryJournal.Reason.PERMISSION_REVOKED,
                sessionToken = sessionToken
            )
            return stopBackgroundShellIfIdle(startId)
        }
        // Only manual server selection needs a physical network here; waiting offline resets
        // firstBusyAt so that time does not count toward the busy limit.
        val automaticSelection = MmkvManager.isAutomaticServerSelection()
        if (!automaticSelection) {
            val connectivity = getSystemService(ConnectivityManager::class.java)
            if (connectivity == null || !NetworkMonitor.hasUsablePhysicalNetwork(connectivity)) {
                request.firstBusyAt = null
                return waitForBackgroundConnection(request, waitForNetwork = true)
            }
        }

        // The wait is cleared before connecting so a queued poll or callback cannot start a second
        // attempt; requestId is captured first so it can be finished afterwards.
        cancelBackgroundConnectionWait()
        val requestId = MmkvManager.getAutoSelectionRequestId()
        val result = try {
            QuickSettingsConnectionCoordinator.connect(this, fromBackgroundVpnService = true)
        } catch (e: Exception) {
            LogUtil.w("com.fluffytunnel.android", "Background VPN coordination failed")
            QuickSettingsConnectionResult.StartFailed
        }
        return when (result) {
            QuickSettingsConnectionResult.AutomaticSelectionStarted,
            QuickSettingsConnectionResult.DirectConnectionStarted -> {
                LogUtil.i(
                    "com.fluffytunnel.android",
                    "Background VPN connection handed to connection coordinator"
                )
                START_NOT_STICKY
            }
            // If another session or worker is already running, this command just ends; otherwise
            // the busy clock starts on the first busy result and a 500 ms poll follows.
            QuickSettingsConnectionResult.SelectionBusy -> {
                if (CoreServiceManager.isServiceLifecycleActive() ||
                    CoreTestService.isAutomaticConnectActive()
                ) {
                    finishBackgroundCommandWithoutStart(startId)
                } else {
                    if (request.firstBusyAt == null) {
                        request.firstBusyAt = SystemClock.elapsedRealtime()
                    }
                    waitForBackgroundConnection(request, waitForNetwork = false)
                }
            }
            else -> {
                // When no worker took over the captured auto-selection request, it is finished if
                // it is still the current one.
                if (!CoreTestService.isAutomaticConnectActive() && requestId != null) {
                    MmkvManager.finishAutoSelectionRequestIfCurrent(requestId)
                }
                // The journal reason follows the result: permission required maps to
                // PERMISSION_REVOKED, stop in progress to USER, start failure to
                // CORE_START_FAILED, and anything else to CONFIGURATION_INVALID.
                RecoveryJournal.record(
                    RecoveryJournal.Event.RETRY_SKIPPED,
                    when {
                        result is QuickSettingsConnectionResult.VpnPermissionRequired ->
                            RecoveryJournal.Reason.PERMISSION_REVOKED

                        result == QuickSettingsConnectionResult.StopInProgress ->
                            RecoveryJournal.Reason.USER

                        result == QuickSettingsConnectionResult.StartFailed ->
                            RecoveryJournal.Reason.CORE_START_FAILED

                        else -> RecoveryJournal.Reason.CONFIGURATION_INVALID
                    },
                    sessionToken = sessionToken
                )
                LogUtil.i(
                    "com.fluffytunnel.android",
                    "Background VPN connection was not admitted"
                )
                finishBackgroundCommandWithoutStart(startId)
            }
        }
    }

    /**
     * Parks the request and keeps the service alive; START_REDELIVER_INTENT asks Android to
     * redeliver the start intent if the process is killed while waiting.
     */
    private fun waitForBackgroundConnection(
        request: BackgroundConnectionRequest,
        waitForNetwork: Boolean
    ): Int {
        val wasIdle = pendingBackgroundConnection == null
        pendingBackgroundConnection = request
        // The callback is registered only once per wait and only for non-VPN networks with
        // internet capability, so the VPN's own network never wakes it.
        if (waitForNetwork && backgroundNetworkCallback == null) {
            val manager = getSystemService(ConnectivityManager::class.java)
            val callback = object : ConnectivityManager.NetworkCallback() {
                private fun changed() {
                    // Callbacks can arrive on another thread, so the retry is moved to the main
                    // looper like the poll.
                    lifecycleHandler.post {
                        pendingBackgroundConnection?.let(::continueBackgroundConnection)
                    }
                }

                override fun onAvailable(network: Network) = changed()

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) = changed()

                override fun onLost(network: Network) = changed()
            }
            if (manager != null) {
                try {
                    manager.registerNetworkCallback(
                        NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build(),
                        callback
                    )
                    backgroundNetworkCallback = callback
                } catch (e: Exception) {
                    LogUtil.w("com.fluffytunnel.android", "Background VPN network callback unavailable")
                }
            }
        }
        // Journaled only when the wait begins, not on every poll.
        if (wasIdle && waitForNetwork) {
            RecoveryJournal.record(
                RecoveryJournal.Event.WAITING_FOR_NETWORK,
                RecoveryJournal.Reason.NO_NETWORK,
                sessionToken = sessionToken
            )
        }
        MessageUtil.sendMsg2UI(this, MSG_STATE_WAITING, "")
        // Removing first leaves at most one poll queued: 1 s when waiting for a network, 500 ms
        // when selection is busy.
        lifecycleHandler.removeCallbacks(backgroundConnectionPoll)
        lifecycleHandler.postDelayed(
            backgroundConnectionPoll,
            if (waitForNetwork) 1_000L else 500L
        )
        return START_REDELIVER_INTENT
    }

    private fun cancelBackgroundConnectionWait() {
        pendingBackgroundConnection = null
        lifecycleHandler.removeCallbacks(backgroundConnectionPoll)
        // The field is nulled before unregistering so a second call finds nothing to unregister.
        val callback = backgroundNetworkCallback
        backgroundNetworkCallback = null
        if (callback != null) {
            try {
                getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                LogUtil.w("com.fluffytunnel.android", "Background VPN network callback already unavailable")
            }
        }
    }

    /**
     * A live session keeps the service sticky, and an active automatic-connect worker leaves it
     * running; otherwise the UI hears "not running" and this startId is stopped.
     */
    private fun stopBackgroundShellIfIdle(startId: Int): Int {
        if (CoreServiceManager.isServiceLifecycleActive(this, sessionToken)) {
            return START_STICKY
        }
        if (CoreTestService.isAutomaticConnectActive()) {
            return START_NOT_STICKY
        }
        MessageUtil.sendMsg2UI(this, MSG_STATE_NOT_RUNNING, "")
        stopSelfSafely(startId)
        return START_NOT_STICKY
    }

    /**
     * Ends a command that started nothing while keeping the service alive for whatever is still in
     * progress.
     */
    private fun finishBackgroundCommandWithoutStart(startId: Int): Int {
        if (CoreServiceManager.isServiceLifecycleActive(this, sessionToken)) {
            return START_STICKY
        }
        if (isBackgroundConnectionPending()) {
            // stopSelf(startId) stops only for the newest id, so the largest one is kept; for
            // example, pending id 3 and command 5 give 5.
            pendingBackgroundConnection?.let {
                it.startId = max(it.startId, startId)
            }
            return START_REDELIVER_INTENT
        }
        // A pending admission or auto-selection request may still start a session, so the service
        // is left running without stopping.
        if (CoreTestService.isAutomaticConnectActive() ||
            MmkvManager.isVpnMutationAdmissionPending() ||
            MmkvManager.isAutoSelectionRequestPending()
        ) {
            return START_NOT_STICKY
        }
        return stopBackgroundShellIfIdle(startId)
    }

    /**
     * Starts the VPN after VpnService.prepare() returned null.
     */
    fun startPreparedVpn(): Boolean = startPreparedVpnResult() == VpnStartupResult.STARTED

    /**
     * Returns STARTED on success; otherwise it returns whatever outcome the failing stage stored
     * in lastStartupResult.
     */
    fun startPreparedVpnResult(): VpnStartupResult {
        lastStartupResult = VpnStartupResult.RETRYABLE_FAILURE
        if (startPreparedVpnInternal()) {
            return VpnStartupResult.STARTED
        }
        return lastStartupResult
    }

    /**
     * Lets code outside this class set the outcome that startPreparedVpnResult reports after a
     * core start fails.
     */
    internal fun recordCoreStartupFailure(result: VpnStartupResult) {
        lastStartupResult = result
    }

    /**
     * An exception at any stage sets the outcome from that exception, reports it to the UI and
     * tears everything down.
     */
    private fun startPreparedVpnInternal(): Boolean =
        ServiceLifecycleSafety.runBoolean(
            "start prepared VPN",
            onFailure = { stage, failure ->
                reportLifecycleFailure(stage, failure)
                lastStartupResult = VpnStartupResult.fromFailure(failure)
                reportStartupFailureToUi()
                stopAllService()
            }
        ) {
            // A teardown already under way reports CANCELLED instead of a failure.
            if (teardownRequested) {
                lastStartupResult = VpnStartupResult.CANCELLED
                return@runBoolean false
            }
            // An already live session counts as started without setting up the interface again.
            if (CoreServiceManager.isServiceLifecycleActive(this, sessionToken)) {
                return@runBoolean true
            }
            if (!setupVpnService()) {
                reportStartupFailureToUi()
                stopAllService()
                return@runBoolean false
            }
            // A core start failure tears down here; the UI report is left to whoever recorded the
            // failure outcome.
            startCoreForSession().also { started ->
                if (!started) stopAllService()
            }
        }

    /**
     * ServiceControl implementation
     */
    override val service: Service get() = this

    /**
     * Starts the core loop for native transport when allowed.
     */
    override fun startService() {
        // An exception or a false result from the core start both end in a logged error and a
        // forced teardown.
        ServiceLifecycleSafety.runBoolean(
            "start core loop",
            onFailure = ::reportLifecycleFailure
        ) {
            startCoreForSession()
        }.let { started ->
            if (!started) {
                LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: Failed to start core loop")
                stopAllService()
            }
        }
    }

    private fun startCoreForSession(): Boolean {
        // The core loop cannot start without an established interface, so false is returned before
        // calling CoreServiceManager.
        val descriptor = vpnInterface ?: run {
            LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: Interface not initialized")
            return false
        }
        return CoreServiceManager.startCoreLoop(
            this,
            sessionToken = sessionToken,
            vpnInterface = descriptor
        )
    }

    /**
     * Stops the VPN service and core loop.
     */
    override fun stopService() {
        stopAllService(isForced = true)
    }

    /**
     * All four conditions must hold, so a pending teardown or a session that CoreServiceManager no
     * longer recognises reads as inactive.
     */
    override val isTransportActive: Boolean get() =
        !teardownRequested && isRunning && vpnInterface != null &&
            CoreServiceManager.isServiceLifecycleActive(this, sessionToken)

    /**
     * VPN Service implementation
     */
    override fun vpnProtect(socket: Int): Boolean = this.protect(socket)

    /**
     * Delegates explicitly to VpnService's implementation, which has the same signature as the
     * ServiceControl member.
     */
    override fun setUnderlyingNetworks(networks: Array<Network>?): Boolean =
        super<VpnService>.setUnderlyingNetworks(networks)

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with the locale from SettingsManager so strings resolved by this
        // service use the app's chosen language.
        super.attachBaseContext(newBase?.let { MyContextWrapper.wrap(it, SettingsManager.getLocale()) })
    }

    /**
     * Sets up and establishes the VPN service configuration.
     */
    private fun setupVpnService(): Boolean =
        ServiceLifecycleSafety.runBoolean(
            "setup VPN service",
            onFailure = { stage, failure ->
                lastStartupResult = VpnStartupResult.fromFailure(failure)
                reportLifecycleFailure(stage, failure)
            }
        ) {
            // The order is permission check, then interface, then worker; each stage stores its
            // own outcome in lastStartupResult.
            if (prepare(this) != null) {
                LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: Permission not granted")
                lastStartupResult = VpnStartupResult.PERMISSION_REQUIRED
                return@runBoolean false
            }

            if (!configureVpnService()) {
                LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: Configuration failed")
                return@runBoolean false
            }

            // When the worker fails, setup succeeds only if the worker is an HEV TProxyService,
            // TunRestartPolicy permits recovery and beginTunRecovery takes ownership of the
            // failure.
            val tunnelStarted = runTun2socks()
            if (!tunnelStarted) {
                LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: tun2socks failed to start")
                return@runBoolean (tun2SocksService as? TProxyService)
                    ?.takeIf {
                        TunRestartPolicy.mayRecoverStartup(
                            result = lastStartupResult,
                            tunEstablished = isRunning && vpnInterface != null,
                            connectionRequested = MmkvManager.vpnConnectionRequested,
                            explicitStopPending = MmkvManager.isConditionalVpnStopPending(),
                            reconnectEnabled = MmkvManager.decodeSettingsBool(
                                "pref_reconnect_on_error",
                                true
                            )
                        )
                    }
                    ?.let {
                        beginTunRecovery(it, RecoveryJournal.Reason.TUNNEL_START_FAILED)
                    } == true
            }
            true
        }

    /**
     * Configures VPN service parameters.
     */
    private fun configureVpnService(): Boolean {
        // Routes, DNS, per-app rules and platform flags must all be set on the builder before
        // establish, which fixes them for the new interface.
        val builder = Builder()

        configureNetworkSettings(builder)
        configurePerAppProxy(builder)
        configurePlatformFeatures(builder)

        val newInterface = builder.establish()
        // A refused interface leaves the previous descriptor and isRunning unchanged.
        if (newInterface == null) {
            LogUtil.e("com.fluffytunnel.android", "Failed to establish VPN interface")
            return false
        }

        // The old descriptor is closed only after the field points at the new one, and it is
        // skipped if establish returned the same object.
        val oldInterface = vpnInterface
        vpnInterface = newInterface
        isRunning = true
        if (oldInterface != null && oldInterface != newInterface) {
            ServiceLifecycleSafety.runStep(
                "close replaced VPN interface",
                ::reportLifecycleFailure
            ) {
                oldInterface.close()
            }
        }
        return true
    }

    /**
     * Configures network settings (addresses, routes, DNS).
     */
    private fun configureNetworkSettings(builder: Builder) {
        val vpnConfig = SettingsManager.getCurrentVpnInterfaceAddressConfig()
        val bypassLan = SettingsManager.routingRulesetsBypassLan()

        builder.setMtu(SettingsManager.getVpnMtu())
        // A /30 prefix gives the client a four-address subnet.
        builder.addAddress(vpnConfig.ipv4Client, 30)

        // Configure IPv4 routes
        if (bypassLan) {
            // With LAN bypass, only the listed ranges go into the tun; an entry such as a.b.c.d/n
            // is split at '/' into an address and a prefix length.
            AppConfig.ROUTED_IP_LIST.forEach {
                val addr = it.split('/')
                builder.addRoute(addr[0], addr[1].toInt())
            }
        } else {
            // Without bypass, the IPv4 default route sends all traffic through the tun.
            builder.addRoute("0.0.0.0", 0)
        }

        // Configure IPv6 if enabled
        if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) {
            // IPv6 uses a /126 prefix; with bypass it routes 2000::/3, the global unicast range,
            // plus one extra range, and otherwise it routes ::/0.
            builder.addAddress(vpnConfig.ipv6Client, 126)
            if (bypassLan) {
                builder.addRoute("2000::", 3)
                builder.addRoute("fc00::", 18)
            } else {
                builder.addRoute("::", 0)
            }
        }

        // Configure DNS
        val selectedConfig = MmkvManager.getSelectServer()?.let {
            MmkvManager.decodeServerConfig(it)
        }
        if (selectedConfig?.configType == EConfigType.CUSTOM) {
            builder.addDnsServer("1.1.1.1")
        } else {
            builder.addDnsServer(vpnConfig.ipv4Router)
            builder.addRoute(vpnConfig.ipv4Router, 32)
        }
    }

    /**
     * Configures platform-specific VPN features.
     */
    private fun configurePlatformFeatures(builder: Builder) {
        // setMetered exists from API 29; false keeps the VPN network from being reported as
        // metered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
    }

    /**
     * Configures per-application proxy settings.
     */
    private fun configurePerAppProxy(builder: Builder) {
        // When per-app mode is off or its set is empty, the only rule is that this app is
        // disallowed, so its own traffic stays outside the tun.
        val isBypass = MmkvManager.decodeSettingsBool("pref_bypass_apps")

        if (!MmkvManager.decodeSettingsBool("pref_per_app_proxy")) {
            builder.addDisallowedApplication("com.fluffytunnel.android")
            return
        }

        val apps = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")
        if (apps.isNullOrEmpty()) {
            builder.addDisallowedApplication("com.fluffytunnel.android")
            return
        }

        if (isBypass) {
            // Bypass mode: exclude selected apps
            apps.add("com.fluffytunnel.android")
        } else {
            // Proxy mode: include only selected apps
            apps.remove("com.fluffytunnel.android")
        }

        // Apply per-app configuration
        apps.forEach {
            try {
                if (isBypass) {
                    builder.addDisallowedApplication(it)
                } else {
                    builder.addAllowedApplication(it)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: Failed to configure app", e)
            }
        }
    }

    /**
     * Starts the tun2socks worker with the appropriate parameters.
     */
    private fun runTun2socks(): Boolean {
        return synchronized(tunLifecycleLock) {
            // Under the lock a teardown cannot clear the interface while a worker is built on it.
            if (teardownRequested) return@synchronized false
            if (SettingsManager.isUsingHevTun()) {
                val descriptor = vpnInterface ?: return@synchronized false
                // The liveness lambda turns false on teardown or when the interface goes down, and
                // worker exits are sent to handleTunWorkerExit.
                val service = TProxyService(
                    applicationContext,
                    descriptor,
                    { isRunning && !teardownRequested },
                    ::handleTunWorkerExit
                )
                // Stored before starting so an exit callback from this worker matches
                // tun2SocksService in beginTunRecovery.
                tun2SocksService = service
                service.startTun2Socks().also { started ->
                    if (!started) lastStartupResult = service.lastStartupResult
                }
            } else {
                // Without HEV no worker is needed, and the step counts as started.
                tun2SocksService = null
                true
            }
        }
    }

    /**
     * A reload takes the tun's own settings too (routes, DNS, apps): a new interface replaces the
     * old one, for the core that starts next, and the HEV worker moves to it. Null while the tun is
     * recovered or torn down, or when the device refuses the new interface.
     */
    internal fun replaceInterface(): ParcelFileDescriptor? = synchronized(tunLifecycleLock) {
        // The early null leaves the current interface and worker untouched; it happens on
        // teardown, during recovery, or when establish fails.
        if (teardownRequested || tunRecoveryPending || !configureVpnService()) return null
        (tun2SocksService as? TProxyService)?.let { old ->
            old.cancelMonitoring()
            // Queued on the serialized native worker, so it runs before the new worker starts.
            TProxyService.executeCleanup {
                // The old worker stops on the serialized cleanup queue, and its monitoring was
                // already cancelled so its exit does not start recovery.
                ServiceLifecycleSafety.runStep("stop replaced HEV worker", ::reportLifecycleFailure) {
                    old.stopTun2Socks()
                }
            }
        }
        // If the new worker fails, recovery takes over, but the new descriptor is still returned
        // for the next core.
        if (!runTun2socks()) {
            (tun2SocksService as? TProxyService)
                ?.let { beginTunRecovery(it, RecoveryJournal.Reason.TUNNEL_START_FAILED) }
        }
        vpnInterface
    }

    internal fun isTunRecoveryPending(): Boolean = tunRecoveryPending

    /**
     * Lets a network-ready signal run the pending recovery check at once instead of waiting for
     * the next 5 s poll.
     */
    internal fun onPhysicalNetworkReadyForTunRecovery() {
        lifecycleHandler.post {
            if (tunRecoveryPending && !teardownRequested) postTunRecoveryCheck(0L)
        }
    }

    /**
     * Exit callback handed to every TProxyService built in runTun2socks.
     */
    private fun handleTunWorkerExit(failedService: TProxyService) {
        beginTunRecovery(failedService, RecoveryJournal.Reason.TUNNEL_STOPPED)
    }

    /**
     * Returns false for a worker that has already been replaced or when teardown is under way, and
     * true when recovery is already pending or starts now.
     */
    private fun beginTunRecovery(
        failedService: TProxyService,
        reason: RecoveryJournal.Reason
    ): Boolean {
        // Under the lock, a duplicate failure report does nothing more, and a new recovery gets a
        // fresh generation.
        val generation = synchronized(tunLifecycleLock) {
            if (teardownRequested || tun2SocksService !== failedService) return false
            if (tunRecoveryPending) return true
            tunRecoveryPending = true
            failedService.cancelMonitoring()
            tunRecoveryGeneration.incrementAndGet()
        }
        lifecycleHandler.post {
            // By the time the post runs, teardown or a newer worker may have made this recovery
            // obsolete.
            if (teardownRequested || tunRecoveryGeneration.get() != generation ||
                tun2SocksService !== failedService
            ) {
                return@post
            }
            // Pausing may fail here; checkTunRecovery keeps retrying every 1 s until
            // CoreServiceManager accepts it.
            tunRecoveryPaused = CoreServiceManager.pauseForTunRecovery(
                this,
                sessionToken
            )
            RecoveryJournal.record(
                RecoveryJournal.Event.TUNNEL_FAILURE,
                reason,
                sessionToken = sessionToken
            )
            scheduleTunRecovery(reason)
        }
        return true
    }

    /**
     * Each call takes the next delay from TunRestartPolicy and sets the deadline, then checks
     * again after at most 5 s.
     */
    private fun scheduleTunRecovery(reason: RecoveryJournal.Reason) {
        if (!mayContinueTunRecovery()) return
        lastStartupResult = VpnStartupResult.RETRYABLE_FAILURE
        val delay = tunRestartPolicy.nextRetryDelayMillis(SystemClock.elapsedRealtime())
        tunRecoveryRetryAt = SystemClock.elapsedRealtime() + delay
        RecoveryJournal.record(
            RecoveryJournal.Event.RETRY_SCHEDULED,
            reason,
            delayMillis = delay,
            sessionToken = sessionToken
        )
        LogUtil.w(
            "com.fluffytunnel.android",
            "HEV repair will retry in ${delay / 1_000}s; keeping VPN requested"
        )
        // Capped so the state is checked again at least every 5 s; a 12 000 ms delay gives checks
        // at 5 s, 10 s and then 12 s.
        postTunRecoveryCheck(delay.coerceAtMost(5_000L))
    }

    /**
     * Replaces any queued check, and posts nothing once recovery ended or teardown began.
     */
    private fun postTunRecoveryCheck(delayMillis: Long) {
        tunRecoveryCheck?.let(lifecycleHandler::removeCallbacks)
        if (!tunRecoveryPending || teardownRequested) return
        val generation = tunRecoveryGeneration.get()
        tunRecoveryCheck = Runnable {
            tunRecoveryCheck = null
            // The generation captured at posting time makes checks from an earlier recovery or
            // teardown do nothing.
            if (!teardownRequested && tunRecoveryGeneration.get() == generation) {
                checkTunRecovery()
            }
        }.also { lifecycleHandler.postDelayed(it, delayMillis) }
    }

    /**
     * Gates run in this order: permission to continue, cleanup in flight, core paused, retry
     * deadline, physical network, and only then a new cleanup-and-restart attempt.
     */
    private fun checkTunRecovery() {
        if (!mayContinueTunRecovery()) return
        val now = SystemClock.elapsedRealtime()
        // While native cleanup runs, the tun is kept and the check repeats every 5 s, with one
        // warning once the attempt passes 5 s.
        if (tunRecoveryAttempts.isInFlight()) {
            if (!tunRecoveryCleanupWarningReported &&
                now - tunRecoveryAttemptStartedAt >= 5_000L
            ) {
                tunRecoveryCleanupWarningReported = true
                RecoveryJournal.record(
                    RecoveryJournal.Event.RETRY_SKIPPED,
                    RecoveryJournal.Reason.REPAIR_IN_PROGRESS,
                    sessionToken = sessionToken
                )
                LogUtil.w(
                    "com.fluffytunnel.android",
                    "HEV cleanup is still pending; retaining TUN until native completion"
                )
            }
            postTunRecoveryCheck(5_000L)
            return
        }
        // The core must be paused before the worker restarts; a refused pause is retried after 1
        // s.
        if (!tunRecoveryPaused) {
            tunRecoveryPaused = CoreServiceManager.pauseForTunRecovery(this, sessionToken)
            if (!tunRecoveryPaused) {
                postTunRecoveryCheck(1_000L)
                return
            }
        }
        val remaining = tunRecoveryRetryAt - now
        if (remaining > 0L) {
            postTunRecoveryCheck(remaining.coerceAtMost(5_000L))
            return
        }
        // Without a usable physical network the check repeats every 5 s, though
        // onPhysicalNetworkReadyForTunRecovery can start it sooner.
        if (!CoreServiceManager.isPhysicalNetworkReadyForTunRecovery(this, sessionToken)) {
            if (!tunRecoveryWaitingForNetwork) {
                tunRecoveryWaitingForNetwork = true
                RecoveryJournal.record(
                    RecoveryJournal.Event.WAITING_FOR_NETWORK,
                    RecoveryJournal.Reason.NO_NETWORK,
                    sessionToken = sessionToken
                )
            }
            postTunRecoveryCheck(5_000L)
            return
        }
        tunRecoveryWaitingForNetwork = false

        // With no worker left to clean up, a new delayed retry is scheduled.
        val currentService = tun2SocksService ?: run {
            scheduleTunRecovery(RecoveryJournal.Reason.TUNNEL_START_FAILED)
            return
        }
        // A null id means no attempt can begin now, and this check ends without scheduling
        // another.
        val attemptId = tunRecoveryAttempts.begin() ?: return
        val generation = tunRecoveryGeneration.get()
        tunRecoveryAttemptStartedAt = now
        tunRecoveryCleanupWarningReported = false
        // A 5 s safety check keeps the loop alive if the cleanup callback never posts back.
        postTunRecoveryCheck(5_000L)
        try {
            // Cleanup runs on TProxyService's cleanup queue, and its result is posted back to the
            // main looper.
            TProxyService.executeCleanup {
                val cleanupConfirmed = ServiceLifecycleSafety.runStep(
                    "stop exited HEV worker",
                    ::reportLifecycleFailure
                ) {
                    currentService.stopTun2Socks()
                }
                lifecycleHandler.post {
                    // The result is dropped if teardown, a newer generation or a replaced worker
                    // made it obsolete, if the attempt was already released, or if recovery may no
                    // longer continue.
                    if (teardownRequested || tunRecoveryGeneration.get() != generation ||
                        tun2SocksService !== currentService ||
                        !tunRecoveryAttempts.complete(attemptId) ||
                        !mayContinueTunRecovery()
                    ) {
                        return@post
                    }
                    if (!cleanupConfirmed) {
                        scheduleTunRecovery(RecoveryJournal.Reason.TUNNEL_STOPPED)
                        return@post
                    }
                    // The network may have dropped during cleanup, so it is checked again before
                    // restarting.
                    if (!CoreServiceManager.isPhysicalNetworkReadyForTunRecovery(
                            this,
                            sessionToken
                        )
                    ) {
                        postTunRecoveryCheck(0L)
                        return@post
                    }
                    val restarted = ServiceLifecycleSafety.runBoolean(
                        "restart HEV worker",
                        ::reportLifecycleFailure
                    ) { runTun2socks() }
                    // After a successful restart the generation bump makes queued checks from this
                    // recovery do nothing, and the core resumes on the new worker.
                    if (restarted) {
                        if (!mayContinueTunRecovery()) return@post
                        tunRestartPolicy.markWorkerStarted(SystemClock.elapsedRealtime())
                        tunRecoveryGeneration.incrementAndGet()
                        tunRecoveryPending = false
                        tunRecoveryPaused = false
                        tunRecoveryCheck?.let(lifecycleHandler::removeCallbacks)
                        tunRecoveryCheck = null
                        RecoveryJournal.record(
                            RecoveryJournal.Event.RECOVERY_SUCCEEDED,
                            RecoveryJournal.Reason.TUNNEL_STOPPED,
                            sessionToken = sessionToken
                        )
                        LogUtil.i(
                            "com.fluffytunnel.android",
                            "HEV native worker restarted; verifying tunnel"
                        )
                        CoreServiceManager.resumeAfterTunRecovery(this, sessionToken)
                    } else {
                        scheduleTunRecovery(RecoveryJournal.Reason.TUNNEL_START_FAILED)
                    }
                }
            }
        } catch (error: Throwable) {
            // The attempt is released so the tracker does not report an attempt that never got
            // queued as still in flight.
            tunRecoveryAttempts.complete(attemptId)
            reportLifecycleFailure("schedule HEV recovery", error)
            scheduleTunRecovery(RecoveryJournal.Reason.TUNNEL_STOPPED)
        }
    }

    /**
     * This can end the service: a detached session, a withdrawn connection request, a pending stop
     * or disabled reconnect (enabled by default) all lead to stopAllService.
     */
    private fun mayContinueTunRecovery(): Boolean {
        if (teardownRequested || !tunRecoveryPending) return false
        if (!CoreServiceManager.isServiceSessionAttached(this, sessionToken)) {
            stopAllService()
            return false
        }
        val reconnect = MmkvManager.decodeSettingsBool(
            "pref_reconnect_on_error",
            true
        )
        if (MmkvManager.vpnConnectionRequested &&
            !MmkvManager.isConditionalVpnStopPending() &&
            reconnect
        ) {
            return true
        }
        RecoveryJournal.record(
            RecoveryJournal.Event.RETRY_SKIPPED,
            if (reconnect) RecoveryJournal.Reason.USER else RecoveryJournal.Reason.RECONNECT_DISABLED,
            sessionToken = sessionToken
        )
        // Only disabled reconnect is reported to the UI; the other cases are journaled as USER.
        if (!reconnect) {
            MessageUtil.sendMsg2UI(
                this,
                32,
                getString(R.string.vpn_native_tunnel_stopped)
            )
        }
        stopAllService()
        return false
    }

    /**
     * The first call claims the worker and interface under the lock; later calls find
     * teardownRequested set and, when forced, only remove the notification and stop the service.
     */
    private fun stopAllService(isForced: Boolean = true) {
        cancelBackgroundConnectionWait()
        val resources = synchronized(tunLifecycleLock) {
            if (teardownRequested) return@synchronized null
            teardownRequested = true
            tunRecoveryGeneration.incrementAndGet()
            tunRecoveryPending = false
            tunRecoveryAttempts.cancel()
            tunRecoveryCheck?.let(lifecycleHandler::removeCallbacks)
            tunRecoveryCheck = null
            isRunning = false
            // The resources are taken and the fields cleared together, so no recovery or reload
            // can use or close them afterwards.
            Pair(tun2SocksService, vpnInterface).also {
                tun2SocksService?.cancelMonitoring()
                tun2SocksService = null
                vpnInterface = null
            }
        } ?: run {
            if (isForced) {
                cancelNotificationSafely()
                stopSelfSafely()
            }
            return
        }
        val currentTun2Socks = resources.first
        val currentInterface = resources.second
        // ServiceLifecycleSafety runs the steps; worker cleanup goes to the TProxyService queue,
        // and stopSelf is skipped for the non-forced teardown from onDestroy.
        ServiceLifecycleSafety.shutdown(
            stopTun2Socks = { currentTun2Socks?.stopTun2Socks() },
            requestCoreStop = { onStopped ->
                CoreServiceManager.stopCoreLoop(this, sessionToken, onStopped)
            },
            closeInterface = {
                currentInterface?.close()
                if (currentInterface != null) {
                    LogUtil.i("com.fluffytunnel.android", "StartCore-VPN: VPN interface closed after core stop")
                }
            },
            cancelNotification = {
                NotificationManager.cancelNotification(this, sessionToken)
            },
            stopService = if (isForced) ({ stopSelf() }) else null,
            onFailure = ::reportLifecycleFailure,
            scheduleTunStop = { cleanup -> TProxyService.executeCleanup(cleanup) }
        )
    }

    /**
     * A start the user asked for that reaches this instance after its teardown (stopped, then
     * started again before Android destroyed it) begins a new run instead of being cancelled. The
     * old teardown took its worker and interface and released the core before this runs.
     */
    private fun beginRunAfterTeardown() {
        // Taken under the lock so it cannot interleave with stopAllService's check-and-set of the
        // same flag.
        synchronized(tunLifecycleLock) { teardownRequested = false }
    }

    /**
     * Started by startForegroundService, the service must call startForeground even when the start
     * only stops it, or Android ends the app; the placeholder goes up and the stop removes it.
     */
    private fun showPlaceholderBeforeStop() {
        ServiceLifecycleSafety.runStep("show notification before stop", ::reportLifecycleFailure) {
            NotificationManager.showNotification(this, sessionToken, null)
        }
    }

    private fun cancelNotificationSafely() {
        ServiceLifecycleSafety.runStep("cancel notification", ::reportLifecycleFailure) {
            NotificationManager.cancelNotification(this, sessionToken)
        }
    }

    /**
     * Without an id the service stops unconditionally; with one, Android stops it only if that id
     * is the most recent start.
     */
    private fun stopSelfSafely(startId: Int? = null) {
        ServiceLifecycleSafety.runStep("stop service", ::reportLifecycleFailure) {
            if (startId == null) stopSelf() else stopSelf(startId)
        }
    }

    /**
     * Swallows a failure while logging, so reporting never throws out of a cleanup or teardown
     * path.
     */
    private fun reportLifecycleFailure(stage: String, failure: Throwable) {
        try {
            LogUtil.e("com.fluffytunnel.android", "StartCore-VPN: Failed to $stage", failure)
        } catch (e: Throwable) {
        }
    }

    private fun reportStartupFailureToUi(
        message: String = getString(R.string.toast_services_failure)
    ) {
        // During automatic selection, retryable and invalid-configuration failures are not
        // reported here.
        if (automaticSelectionRequestId != null &&
            (lastStartupResult == VpnStartupResult.RETRYABLE_FAILURE ||
                lastStartupResult == VpnStartupResult.INVALID_CONFIGURATION)
        ) {
            return
        }
        ServiceLifecycleSafety.runStep("report VPN startup failure", ::reportLifecycleFailure) {
            val requestId = automaticSelectionRequestId
            // With a request id, the message goes to the auto-selection UI tagged with that id;
            // otherwise it goes to the general UI channel.
            if (requestId != null) {
                MessageUtil.sendAutoSelectionUi(
                    this,
                    32,
                    message,
                    requestId
                )
            } else {
                MessageUtil.sendMsg2UI(
                    this,
                    32,
                    message
                )
            }
        }
    }

    internal fun automaticSelectionRequestIdForUi(): String? = automaticSelectionRequestId

    /**
     * Clears only a matching id, so finishing an older request cannot erase a newer one.
     */
    internal fun clearAutomaticSelectionRequestId(requestId: String) {
        if (automaticSelectionRequestId == requestId) {
            automaticSelectionRequestId = null
        }
    }

}
