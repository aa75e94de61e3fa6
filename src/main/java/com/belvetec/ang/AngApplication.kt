/*
 * Sets up storage, WorkManager, settings and routing when the process starts, then arbitrates
 * between two background jobs: subscription updates and automatic selection. Both jobs claim and
 * release slots in one ColdSubscriptionRefreshState under subscriptionRefreshLock. Every
 * automatic-selection claim or release bumps a generation counter. Each claim also starts a
 * coroutine monitor that releases the claim once the persisted progress marker is gone and
 * CoreTestService is no longer running. The public entry points first reconcile the in-memory
 * claim with the request state stored through MmkvManager. Callers must give each subscription
 * update claim back through finishSubscriptionUpdate.
 */
package com.belvetec.ang

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import androidx.work.WorkManager
import com.tencent.mmkv.MMKV
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PerAppRoutingManager
import com.belvetec.ang.handler.RussianSitesRoutingManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.service.VpnBootEpoch
import com.belvetec.ang.service.VpnLauncherShortcutPublisher
import com.belvetec.ang.util.RecoveryJournal
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AngApplication : MultiDexApplication() {
    /**
     * Incremented on every claim and every release, so a monitor started for an older generation
     * sees a mismatch and stops. Volatile because monitors read it outside the lock.
     */
    @Volatile
    private var automaticSelectionGeneration = 0L
    /**
     * elapsedRealtime when the current selection claim began, or 0 when no start time is recorded;
     * reconciliation turns it into the claim's age.
     */
    @Volatile
    private var automaticSelectionStartedAtElapsed = 0L
    /**
     * Guards the generation and start time together with the state transitions, so all three
     * change as one step.
     */
    private val subscriptionRefreshLock = Any()
    private val subscriptionRefreshState = ColdSubscriptionRefreshState()
    /**
     * SupervisorJob keeps one failed monitor coroutine from cancelling the others.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // The monitor waits this long before its first check, and reconciliation keeps a younger
        // claim, so CoreTestService has time to start and write its marker.
        private const val AUTO_SELECTION_START_GRACE_MS = 2_000L
        private const val AUTO_SELECTION_POLL_MS = 250L

        lateinit var application: AngApplication
    }

    private val workManagerConfiguration: Configuration = Configuration.Builder()
        .setDefaultProcessName("com.fluffytunnel.android:bg")
        .build()

    /**
     * Attaches the base context to the application.
     * @param base The base context.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Set here, before onCreate runs, so the initializers in onCreate can already reach the
        // static reference.
        application = this
    }

    override fun onCreate() {
        super.onCreate()

        RecoveryJournal.initialize(this)
        // MMKV must be initialized before the MmkvManager calls that follow.
        MMKV.initialize(this)
        MmkvManager.reconcileVpnBootEpoch(VpnBootEpoch.read(this))
        MmkvManager.clearLegacyBackupData()
        // Initializes WorkManager explicitly with the configuration above; WorkManager throws if
        // it was already initialized in this process.
        WorkManager.initialize(this, workManagerConfiguration)

        SettingsManager.initApp(this)
        RussianSitesRoutingManager.ensureInitialized()
        PerAppRoutingManager.ensureInitialized()
        SettingsManager.setNightMode()
        // Shortcuts are refreshed here at startup and again whenever reconciliation clears a stale
        // selection.
        VpnLauncherShortcutPublisher.refreshFromRuntime(this)

        //region should init at on create
        Toasty.Config.getInstance().setGravity(Gravity.BOTTOM, 0, 300).apply()
        //endregion
    }

    /** Returns true exactly once per process cold start. */
    fun claimAppLaunchSubscriptionRefresh(): Boolean =
        subscriptionRefreshState.claimColdStartRefresh()

    fun scheduleAppLaunchSubscriptionRefreshFallback() {
        SubscriptionUpdater.scheduleAppLaunchRefresh(this)
    }

    /**
     * Returns null while an automatic selection is recorded in storage or holds the in-memory
     * claim. Otherwise the returned claim marks whether it became the cold-start refresh.
     */
    internal fun tryBeginSubscriptionUpdate(): SubscriptionUpdateClaim? {
        synchronizeAutomaticSelectionState()
        if (hasPersistedAutomaticSelectionMarker()) return null
        // Read before taking the lock so the storage reads don't run while it is held. When every
        // enabled subscription is app-managed, an automatic selection may start while this update
        // is running.
        val managedRefreshAllowsConcurrentSelection = managedRefreshAllowsConcurrentSelection()
        return synchronized(subscriptionRefreshLock) {
            subscriptionRefreshState.tryBeginSubscriptionUpdate(
                allowsConcurrentSelection = managedRefreshAllowsConcurrentSelection
            )
        }
    }

    /**
     * Takes the claim returned by a tryBegin call; a claim that is no longer the active one is
     * ignored. Passing completed=false on the cold-start claim puts the phase back to PENDING so
     * the cold refresh can run again.
     */
    internal fun finishSubscriptionUpdate(
        claim: SubscriptionUpdateClaim,
        completed: Boolean
    ) {
        synchronized(subscriptionRefreshLock) {
            subscriptionRefreshState.finishSubscriptionUpdate(claim, completed)
        }
    }

    /**
     * Lets a paused automatic selection run an update despite its own selection claim, but only
     * while its request id is still the current one.
     */
    internal fun tryBeginFailedSelectionSubscriptionUpdate(
        requestId: String
    ): SubscriptionUpdateClaim? {
        if (!MmkvManager.isAutoSelectionRequestCurrent(requestId)) return null
        return synchronized(subscriptionRefreshLock) {
            // Checked again right before claiming, so a request that stopped being current after
            // the first check gets null.
            if (!MmkvManager.isAutoSelectionRequestCurrent(requestId)) {
                null
            } else {
                subscriptionRefreshState.tryBeginSubscriptionUpdate(
                    ownedByPausedAutomaticSelection = true
                )
            }
        }
    }

    fun isSubscriptionUpdateInProgress(): Boolean =
        subscriptionRefreshState.isSubscriptionUpdateInProgress()

    fun tryBeginAutomaticSelection(): Boolean {
        synchronizeAutomaticSelectionState()
        // A pending request has already been claimed by the reconciliation just above, so the
        // caller gets false.
        if (MmkvManager.isAutoSelectionRequestPending()) return false
        return beginAutomaticSelectionClaim() != null
    }

    /**
     * Bumping the generation makes any running monitor exit on its next loop check.
     */
    fun finishAutomaticSelection() {
        synchronized(subscriptionRefreshLock) {
            automaticSelectionGeneration++
            automaticSelectionStartedAtElapsed = 0L
            subscriptionRefreshState.finishAutomaticSelection()
        }
    }

    /**
     * Starts a monitor for the current generation without taking a new claim.
     */
    fun finishAutomaticSelectionAfterWorkerStops() {
        monitorAutomaticSelectionClaim(automaticSelectionGeneration)
    }

    fun synchronizeAutomaticSelectionState() {
        reconcileAutomaticSelectionState()
    }

    private fun managedRefreshAllowsConcurrentSelection(): Boolean {
        val enabledSubscriptions = MmkvManager.decodeSubscriptions().filter { cache ->
            cache.subscription.enabled
        }
        return enabledSubscriptions.isNotEmpty() &&
            enabledSubscriptions.all { cache ->
                SettingsManager.isAppManagedSubscription(
                    cache.guid,
                    cache.subscription.url,
                )
            }
    }

    /**
     * Decides in order. A pending or recoverable request keeps the claim, as does a marker with a
     * running service. A marker without the service is stale: the request is finished, the claim
     * released and shortcuts refreshed. Otherwise the claim is released only after the grace
     * period.
     */
    private fun reconcileAutomaticSelectionState() {
        val requestId = MmkvManager.getAutoSelectionRequestId()
        val persistedActive = hasPersistedAutomaticSelectionMarker()
        val serviceActive = isCoreTestServiceRunning()
        val pendingRequest = MmkvManager.isAutoSelectionRequestPending()
        val recoverableRequest = MmkvManager.getRecoverableAutoSelectionRequest()
        if (pendingRequest || recoverableRequest != null) {
            if (!subscriptionRefreshState.isAutomaticSelectionActive()) {
                beginAutomaticSelectionClaim()
            }
            return
        }

        if (persistedActive && serviceActive) {
            if (!subscriptionRefreshState.isAutomaticSelectionActive()) {
                beginAutomaticSelectionClaim()
            }
            return
        }

        if (persistedActive) {
            if (requestId != null) {
                MmkvManager.finishAutoSelectionRequestIfCurrent(requestId)
            } else {
                MmkvManager.clearAutoSelectionProgressIfNoRequest()
            }
            finishAutomaticSelection()
            VpnLauncherShortcutPublisher.refreshFromRuntime(this)
            return
        }

        val startedAt = automaticSelectionStartedAtElapsed
        // With no start time, the age is Long.MAX_VALUE so it passes any grace check. Example: a
        // claim made 500 ms ago is kept (500 < 2000), while at 2500 ms it is released.
        val elapsed = if (startedAt > 0L) {
            SystemClock.elapsedRealtime() - startedAt
        } else Long.MAX_VALUE
        if (
            subscriptionRefreshState.isAutomaticSelectionActive() &&
            shouldReleaseAutomaticSelectionClaim(
                markerPresent = persistedActive,
                serviceRunning = serviceActive,
                claimAgeMillis = elapsed,
                startGraceMillis = AUTO_SELECTION_START_GRACE_MS
            )
        ) {
            finishAutomaticSelection()
        }
    }

    /**
     * Returns the new generation, or null if the state refused the claim. The monitor is launched
     * after the lock is released.
     */
    private fun beginAutomaticSelectionClaim(): Long? = synchronized(subscriptionRefreshLock) {
        if (!subscriptionRefreshState.tryBeginAutomaticSelection()) null
        else {
            automaticSelectionGeneration++
            automaticSelectionStartedAtElapsed = SystemClock.elapsedRealtime()
            automaticSelectionGeneration
        }
    }?.also(::monitorAutomaticSelectionClaim)

    /**
     * After the grace delay, polls every 250 ms while this generation is current and the claim is
     * still active. It releases the claim once the marker is absent and the service has stopped.
     */
    private fun monitorAutomaticSelectionClaim(generation: Long) {
        applicationScope.launch {
            delay(AUTO_SELECTION_START_GRACE_MS)
            while (isAutomaticSelectionGenerationCurrent(generation)) {
                if (!hasPersistedAutomaticSelectionMarker() && !isCoreTestServiceRunning()) {
                    finishAutomaticSelection(generation)
                    return@launch
                }
                delay(AUTO_SELECTION_POLL_MS)
            }
        }
    }
    private fun isAutomaticSelectionGenerationCurrent(generation: Long): Boolean =
        automaticSelectionGeneration == generation &&
            subscriptionRefreshState.isAutomaticSelectionActive()
    /**
     * Releases only if no newer claim or release happened, so a stale monitor cannot end a later
     * selection.
     */
    private fun finishAutomaticSelection(generation: Long) {
        synchronized(subscriptionRefreshLock) {
            if (automaticSelectionGeneration == generation) {
                automaticSelectionGeneration++
                automaticSelectionStartedAtElapsed = 0L
                subscriptionRefreshState.finishAutomaticSelection()
            }
        }
    }

    /**
     * The marker is a stored long under this key; any positive value counts as a selection in
     * progress.
     */
    private fun hasPersistedAutomaticSelectionMarker(): Boolean =
        MmkvManager.decodeSettingsLong("pref_auto_selection_in_progress_at", 0L) > 0L

    /**
     * Looks for a CoreTestService entry with a positive pid; returns false when ActivityManager is
     * unavailable or no services are listed.
     */
    private fun isCoreTestServiceRunning(): Boolean {
        val manager = getSystemService(ActivityManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        val services = manager.getRunningServices(Integer.MAX_VALUE)
        if (services.isEmpty()) return false
        return services.any { info ->
            info.service.className == CoreTestService::class.java.name && info.pid > 0
        }
    }
}
