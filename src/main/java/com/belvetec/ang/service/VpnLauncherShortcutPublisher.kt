/*
 * Keeps one dynamic launcher shortcut whose icon and intent extras mirror whether the VPN is on,
 * and decides whether to offer replacing a pinned legacy shortcut with a pin of the dynamic one.
 * Callers either push a known state through schedule or ask refreshFromRuntime to detect it. Both
 * hand the work to one daemon thread, so publishes and retries run one at a time. publish compares
 * the existing shortcut with the wanted spec and calls ShortcutManager only when the intent
 * extras, label or target activity differ. A rejected or failed update leaves at most one retry
 * pending, with exponential backoff, and that retry republishes the latest requested state rather
 * than the one that failed.
 */
package com.belvetec.ang.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_NOT_RUNNING
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_RUNNING
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_START_FAILURE
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_START_SUCCESS
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_STOP_SUCCESS
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_WAITING
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.ScSwitchActivity
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the dynamic launcher shortcut in sync with the VPN state.
 *
 * Pinning the shortcut requires Android 8.0 and newer.
 */
object VpnLauncherShortcutPublisher {
    const val LEGACY_SHORTCUT_ID = "shortcuts_switch"
    /**
     * Used both for the published dynamic shortcut and for pin requests, and compared against
     * pinned ids to decide whether the migration is still needed.
     */
    const val SHORTCUT_ID = "vpn_toggle_dynamic_v1"

    private const val TAG = "com.fluffytunnel.android"
    private const val MIGRATION_PREFERENCES = "vpn_launcher_shortcut_migration"
    /**
     * Once this key is true, shouldOfferLegacyPinMigration returns false for good.
     */
    private const val MIGRATION_PROMPT_HANDLED = "dynamic_v1_prompt_handled"
    /**
     * Both extras are stamped on the shortcut intent and read back by publish; raising
     * SHORTCUT_SCHEMA_VERSION makes every existing shortcut look stale, so it is rebuilt on the
     * next publish.
     */
    private const val EXTRA_ACTIVE = "com.belvetec.ang.extra.SHORTCUT_ACTIVE"
    private const val EXTRA_SCHEMA = "com.belvetec.ang.extra.SHORTCUT_SCHEMA"
    private const val SHORTCUT_SCHEMA_VERSION = 1
    /**
     * Backoff bounds: plain failures wait 2 s, 4 s, 8 s and so on, rate-limited ones start at 30
     * s, and every delay is capped at 5 minutes.
     */
    private const val MIN_RETRY_DELAY_MILLIS = 2_000L
    private const val MIN_RATE_LIMIT_RETRY_DELAY_MILLIS = 30_000L
    private const val MAX_RETRY_DELAY_MILLIS = 5 * 60_000L

    /**
     * A single thread keeps publish and its retries from overlapping, and runs the system-service
     * queries off the caller's thread.
     */
    private val publisherExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "vpn-shortcut-publisher").apply { isDaemon = true }
    }
    /**
     * Stays null until schedule or refreshFromRuntime runs; a retry publishes this value, or
     * detects the runtime state while it is still null.
     */
    private val latestDesiredActive = AtomicReference<Boolean?>(null)
    /**
     * Ensures at most one retry is pending; the retry clears it as soon as it starts running.
     */
    private val retryScheduled = AtomicBoolean(false)
    /**
     * Sets the backoff exponent and is reset by each new request and by each accepted or unchanged
     * publish.
     */
    private val consecutiveFailures = AtomicInteger(0)

    /** Publishes the given state and remembers it as the latest requested state. */
    fun schedule(context: Context, isActive: Boolean) {
        // ShortcutManager exists only from API 25, so on older devices this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return

        val appContext = context.applicationContext
        // Stored before the work is queued, so a retry that is already pending picks up this newer
        // state, and the failure reset restarts backoff at the base delay.
        latestDesiredActive.set(isActive)
        consecutiveFailures.set(0)
        publisherExecutor.execute { publish(appContext, isActive) }
    }

    /** Publishes the shortcut for the state detected at runtime. */
    fun refreshFromRuntime(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return

        val appContext = context.applicationContext
        consecutiveFailures.set(0)
        publisherExecutor.execute {
            // Detection runs on the publisher thread because it queries several system services.
            val active = isRuntimeActive(appContext)
            latestDesiredActive.set(active)
            publish(appContext, active)
        }
    }

    /**
     * Returns true at once when the core reports running; otherwise it combines the running
     * service list, any network with a VPN transport, and the automatic-selection marker. A failed
     * system query is logged and counts as finding nothing.
     */
    internal fun isRuntimeActive(context: Context): Boolean {
        val coreRunning = CoreServiceManager.isRunning()
        if (coreRunning) return true

        val runningServices = try {
            // Services are matched by class name below, so only this app's VPN and test services
            // count.
            context.getSystemService(ActivityManager::class.java)
                ?.getRunningServices(Int.MAX_VALUE)
                .orEmpty()
        } catch (e: Exception) {
            LogUtil.w(TAG, "Could not inspect VPN services for launcher shortcut", e)
            emptyList()
        }
        val vpnServiceActive = runningServices.any {
            it.service.className == CoreVpnService::class.java.name
        }
        val testServiceActive = runningServices.any {
            it.service.className == CoreTestService::class.java.name
        }
        val vpnNetworkPresent = try {
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            // Any VPN network counts here, not only one created by this app.
            connectivityManager?.allNetworks?.any { network ->
                connectivityManager
                    .getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            } == true
        } catch (e: Exception) {
            LogUtil.w(TAG, "Could not inspect VPN networks for launcher shortcut", e)
            false
        }

        // For example, a running VPN service with no VPN network gives false, while the marker
        // together with a running test service gives true.
        return vpnLauncherShortcutRuntimeActive(
            coreRunning = coreRunning,
            vpnServiceRunning = vpnServiceActive,
            vpnNetworkPresent = vpnNetworkPresent,
            automaticSelectionMarker = MmkvManager.isAutoSelectionInProgress(),
            automaticWorkerRunning = testServiceActive
        )
    }

    /**
     * True when the legacy static shortcut is pinned, the dynamic one is not,
     * and the migration prompt has not been handled yet.
     */
    fun shouldOfferLegacyPinMigration(context: Context): Boolean {
        // Pinning requests need API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false

        if (migrationPreferences(context).getBoolean(MIGRATION_PROMPT_HANDLED, false)) return false

        return try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                ?: return false
            if (!shortcutManager.isRequestPinShortcutSupported) return false

            val pinnedIds = shortcutManager.getPinnedShortcuts().map { it.id }.toSet()
            // Pinned ids {legacy} give true; {legacy, dynamic} or {} give false.
            LEGACY_SHORTCUT_ID in pinnedIds && SHORTCUT_ID !in pinnedIds
        } catch (e: Exception) {
            LogUtil.w(TAG, "Could not inspect pinned VPN shortcuts", e)
            false
        }
    }

    /**
     * Written asynchronously with apply; from then on the migration offer is suppressed.
     */
    fun markLegacyPinMigrationHandled(context: Context) {
        migrationPreferences(context)
            .edit()
            .putBoolean(MIGRATION_PROMPT_HANDLED, true)
            .apply()
    }

    /** Asks the launcher to pin the mutable VPN shortcut. */
    fun requestPin(context: Context): Boolean {
        // Detects the runtime state on the caller's thread and returns whether the launcher
        // accepted the request; no callback is passed, so the user's eventual confirmation is not
        // reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false

        return try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                ?: return false
            if (!shortcutManager.isRequestPinShortcutSupported) return false
            shortcutManager.requestPinShortcut(
                buildShortcut(context, vpnLauncherShortcutSpec(isRuntimeActive(context))),
                null
            )
        } catch (e: Exception) {
            LogUtil.e(TAG, "Could not request the mutable VPN shortcut pin", e)
            false
        }
    }

    /**
     * Runs only on the publisher thread.
     */
    private fun publish(context: Context, isActive: Boolean) {
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                ?: return
            val spec = vpnLauncherShortcutSpec(isActive)
            val current = shortcutManager.dynamicShortcuts
                .firstOrNull { it.id == SHORTCUT_ID }
            val currentLabel = current?.shortLabel?.toString()

            // The default is the opposite of isActive, so a missing extra never matches: with
            // isActive true and no extra, false != true forces a rebuild, and a null intent gives
            // false too.
            val intentReflectsState = current?.intent
                ?.let { intent ->
                    intent.getIntExtra(EXTRA_SCHEMA, 0) == SHORTCUT_SCHEMA_VERSION &&
                        intent.getBooleanExtra(EXTRA_ACTIVE, !isActive) == isActive
                } == true
            val labelMatchesState = currentLabel == context.getString(spec.labelRes)
            // A shortcut attached to any other activity is rebuilt so it points at MainActivity.
            val activityMatchesCurrentLauncher = current?.activity == ComponentName(
                context,
                MainActivity::class.java
            )
            val unchanged = intentReflectsState &&
                labelMatchesState &&
                activityMatchesCurrentLauncher

            // Skipping the system call when nothing changed avoids spending the launcher's update
            // rate limit.
            if (unchanged) {
                consecutiveFailures.set(0)
                return
            }

            val shortcut = buildShortcut(context, spec)
            // updateShortcuts only changes existing shortcuts, so a missing one must be added
            // instead.
            val accepted = if (current == null) {
                shortcutManager.addDynamicShortcuts(listOf(shortcut))
            } else {
                shortcutManager.updateShortcuts(listOf(shortcut))
            }

            if (accepted) {
                consecutiveFailures.set(0)
            } else {
                // Rate limiting selects the longer base delay for the retry.
                val rateLimited = shortcutManager.isRateLimitingActive
                LogUtil.w(
                    TAG,
                    "Launcher rejected VPN shortcut update; rateLimited=$rateLimited"
                )
                scheduleRetry(context, rateLimited)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Could not update the VPN launcher shortcut", e)
            // Exceptions retry with the short base delay.
            scheduleRetry(context, rateLimited = false)
        }
    }

    private fun scheduleRetry(context: Context, rateLimited: Boolean) {
        // A failure while a retry is already pending is dropped and does not raise the failure
        // count.
        if (!retryScheduled.compareAndSet(false, true)) return

        // The cap keeps the shift at most 8, well inside Long range.
        val failureCount = consecutiveFailures.incrementAndGet().coerceAtMost(9)
        val base = if (rateLimited) {
            MIN_RATE_LIMIT_RETRY_DELAY_MILLIS
        } else {
            MIN_RETRY_DELAY_MILLIS
        }
        // Rate-limited: counts 1 to 4 give 30 s, 60 s, 120 s and 240 s; count 5 gives 480 s,
        // capped to 300 s. Plain: count 8 gives 256 s, count 9 gives 512 s, capped to 300 s.
        val delay = (base shl (failureCount - 1)).coerceAtMost(MAX_RETRY_DELAY_MILLIS)

        publisherExecutor.schedule(
            {
                // Cleared before publishing so that a failing retry can schedule the next one.
                retryScheduled.set(false)
                val desired = latestDesiredActive.get() ?: isRuntimeActive(context)
                publish(context, desired)
            },
            delay,
            TimeUnit.MILLISECONDS
        )
    }

    private fun buildShortcut(
        context: Context,
        spec: VpnLauncherShortcutSpec
    ): ShortcutInfo {
        val label = context.getString(spec.labelRes)
        // ShortcutInfo requires an intent with an action, hence ACTION_VIEW.
        val intent = Intent(context, ScSwitchActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // Start ScSwitchActivity in a new task, hidden from recents and
            // without a transition animation.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            // publish reads these extras back to decide whether the shortcut is up to date.
            putExtra(EXTRA_ACTIVE, spec.isActive)
            putExtra(EXTRA_SCHEMA, SHORTCUT_SCHEMA_VERSION)
        }

        // The MainActivity component set here is the one publish compares against; rank 0 puts
        // this shortcut first among the app's dynamic shortcuts.
        return ShortcutInfo.Builder(context, spec.id)
            .setActivity(ComponentName(context, MainActivity::class.java))
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(Icon.createWithResource(context, spec.iconRes))
            .setIntent(intent)
            .setRank(0)
            .build()
    }

    private fun migrationPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(MIGRATION_PREFERENCES, Context.MODE_PRIVATE)
}

/**
 * Both states share the id and label, so only the icon and the isActive extra tell them apart.
 */
fun vpnLauncherShortcutSpec(isActive: Boolean): VpnLauncherShortcutSpec =
    VpnLauncherShortcutSpec(
        VpnLauncherShortcutPublisher.SHORTCUT_ID,
        R.string.shortcut_vpn_toggle,
        if (isActive) R.drawable.ic_shortcut_vpn_on else R.drawable.ic_shortcut_vpn_off,
        isActive
    )

/** Maps a service state message to the shortcut state, or null when the message does not change it. */
fun vpnLauncherShortcutActiveForStateMessage(messageKey: Int): Boolean? = when (messageKey) {
    // Waiting counts as active; keys not listed here return null and leave the shortcut unchanged.
    MSG_STATE_RUNNING, MSG_STATE_START_SUCCESS, MSG_STATE_WAITING -> true
    MSG_STATE_NOT_RUNNING, MSG_STATE_START_FAILURE, MSG_STATE_STOP_SUCCESS -> false
    else -> null
}

/**
 * Pure function of the runtime signals: for example (false, true, false, true, true) is true
 * through the automatic-selection branch alone.
 */
fun vpnLauncherShortcutRuntimeActive(
    coreRunning: Boolean,
    vpnServiceRunning: Boolean,
    vpnNetworkPresent: Boolean,
    automaticSelectionMarker: Boolean,
    automaticWorkerRunning: Boolean
): Boolean = coreRunning ||
    (vpnServiceRunning && vpnNetworkPresent) ||
    (automaticSelectionMarker && automaticWorkerRunning)
