/*
 * Keeps subscription refreshes scheduled and runs them. sync, syncOne and scheduleAppLaunchRefresh
 * enqueue WorkManager jobs through RemoteWorkManager under unique names built by taskName and
 * appLaunchTaskName, and cancelOne and cancelAppLaunchRefresh remove them by the same names.
 * UpdateTask is the worker those jobs run: it reads the subscription id from input data, takes a
 * mutation lease from the application, updates configs and releases the lease in finally.
 * refreshAfterFailedSelectionPass is a separate path that refreshes subscriptions inline under its
 * own lease and a 15 second deadline, stamping per-subscription attempt times in settings. Enqueue
 * and cancel results are observed asynchronously through observeCompletion, so callers never wait
 * for them.
 */
package com.belvetec.ang.handler

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager
import androidx.work.workDataOf

import com.google.common.util.concurrent.ListenableFuture
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.enums.NotificationChannelType
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.NotificationHelper

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

object SubscriptionUpdater {

    /**
     * Base delay for WorkManager's exponential backoff after Result.retry(), used by both periodic
     * and app-launch requests.
     */
    private const val RETRY_BACKOFF_SECONDS = 30L
    private const val KEY_SUB_ID = "subId"
    /**
     * Input key holding the subscription's lastUpdated at enqueue time; UpdateTask compares it
     * with the current value to skip a fallback that is no longer needed.
     */
    private const val KEY_EXPECTED_LAST_UPDATED = "expectedLastUpdated"
    private const val KEY_APP_LAUNCH_REFRESH = "appLaunchRefresh"
    private const val APP_LAUNCH_REFRESH_SUFFIX = "app_launch_refresh"
    /**
     * Settings key prefix; the subscription guid is appended and the entry stores the wall-clock
     * milliseconds of the last failed-selection fetch attempt.
     */
    private const val FAILED_SELECTION_REFRESH_ATTEMPT_PREFIX =
        "pref_failed_selection_refresh_attempt_v1_"
    /**
     * Settings key holding the interval in minutes last scheduled for the managed subscription; a
     * read default of -1 means nothing was recorded, which differs from the managed interval and
     * forces REPLACE in sync.
     */
    private const val PREF_MANAGED_SCHEDULED_INTERVAL_MINUTES =
        "pref_managed_subscription_scheduled_interval_minutes_v1"
    /**
     * Runs completion listeners on whichever thread completes the future, so observeCompletion
     * adds no thread hop and its listeners should stay short.
     */
    private val directExecutor = Executor(Runnable::run)

    /**
     * Refresh the enabled subscriptions (or only [subscriptionId] when given)
     * after a failed selection pass, within a 15 second budget. Each remote
     * fetch is gated by the per-subscription attempt policy.
     */
    internal suspend fun refreshAfterFailedSelectionPass(
        context: Context,
        requestId: String,
        subscriptionId: String = "",
        allowDirectBootstrap: () -> Boolean = { false },
        isRequestCurrent: () -> Boolean
    ): FailedSelectionRefreshResult = withContext(Dispatchers.IO) {
        // Captured once so isCurrent checks this withContext coroutine even when it is invoked
        // from the callbacks handed to AngConfigManager.
        val selectionContext = currentCoroutineContext()
        // A request is current only while the coroutine is active, the caller still accepts it and
        // the stored auto-selection request id still matches.
        fun isCurrent(): Boolean = selectionContext.isActive &&
            isRequestCurrent() && MmkvManager.isAutoSelectionRequestCurrent(requestId)
        if (!isCurrent()) return@withContext FailedSelectionRefreshResult.CANCELLED
        val app = AngApplication.application
        // A null lease means another mutation is active, so nothing runs and DEFERRED is returned;
        // once a lease is obtained, the finally block hands it back on every path.
        val mutationLease = app.tryBeginFailedSelectionSubscriptionUpdate(requestId)
            ?: return@withContext FailedSelectionRefreshResult.DEFERRED
        var allRefreshed = false
        var stampedAttempt = false
        var totalResult = SubscriptionUpdateResult()
        try {
            // One shared deadline 15 s (15_000_000_000 ns) from now, using monotonic nanoTime so
            // wall-clock changes do not move it; it is checked between subscriptions and also
            // passed down to bound each fetch.
            val subscriptionDeadline = System.nanoTime() + 15_000_000_000L
            // An empty subscriptionId selects every enabled subscription; otherwise at most the
            // one with that guid, and a disabled match gives an empty list.
            val subscriptions = MmkvManager.decodeSubscriptions().filter {
                it.subscription.enabled && (subscriptionId.isEmpty() || it.guid == subscriptionId)
            }
            for (cache in subscriptions) {
                if (!isCurrent()) return@withContext FailedSelectionRefreshResult.CANCELLED
                // Subscriptions left when the deadline passes are skipped uncounted, so
                // successCount falls short of subscriptions.size and allRefreshed stays false.
                if (System.nanoTime() >= subscriptionDeadline) break
                // beforeFetch receives the latest stored copy and returning false vetoes its
                // fetch. The policy sees the last stamped attempt (0 when never stamped) and both
                // the lastUpdated seen at discovery and the current one. When allowed, the attempt
                // time is written before fetching, and the lambda returns that write's result.
                val refresh = AngConfigManager.updateConfigAfterFailedSelection(
                        subscription = cache,
                        requestId = requestId,
                        deadlineNanos = subscriptionDeadline,
                        shouldContinue = ::isCurrent,
                        allowDirectBootstrap = { isCurrent() && allowDirectBootstrap() },
                    beforeFetch = { latest ->
                    val nowMs = System.currentTimeMillis()
                    val key =
                        FAILED_SELECTION_REFRESH_ATTEMPT_PREFIX + latest.guid
                    if (!FailedSelectionRefreshPolicy
                            .canAttempt(
                                nowMs = nowMs,
                                lastAttemptMs =
                                    MmkvManager.decodeSettingsLong(key, 0L),
                                discoveryLastUpdated =
                                    cache.subscription.lastUpdated,
                                currentLastUpdated =
                                    latest.subscription.lastUpdated
                            ) ||
                        !isCurrent()
                    ) return@updateConfigAfterFailedSelection false
                    MmkvManager.encodeSettings(key, nowMs).also {
                        // Sticky OR: once any stamp is written successfully, stampedAttempt stays
                        // true for the rest of the pass.
                        stampedAttempt = stampedAttempt || it
                    }
                }
                )
                // A null refresh leaves the totals unchanged; non-null results are accumulated
                // with SubscriptionUpdateResult's plus operator.
                if (refresh != null) totalResult = totalResult + refresh
            }
            // Re-checked after the loop so a request superseded during the last fetch reports
            // CANCELLED rather than a result.
            if (!isCurrent()) return@withContext FailedSelectionRefreshResult.CANCELLED
            // The update only counts as successful when an attempt was stamped
            // and every selected subscription refreshed without failures.
            allRefreshed = stampedAttempt &&
                totalResult.successCount == subscriptions.size && totalResult.failureCount == 0
            // Any success wins over failures: with 2 selected, 1 success and 1 failure, this
            // returns UPDATED while allRefreshed is false. Stamped attempts with no success give
            // FAILED; with nothing stamped, as for an empty selection, the result is DEFERRED.
            if (totalResult.successCount > 0) {
                SubscriptionUpdateUiNotifier.notifyIfChanged(context, totalResult)
                LogUtil.i(
                    AppConfig.TAG,
                    "Refreshed stale selection inputs: ${totalResult.configCount} profiles"
                )
                FailedSelectionRefreshResult.UPDATED
            } else if (stampedAttempt) {
                FailedSelectionRefreshResult.FAILED
            } else {
                FailedSelectionRefreshResult.DEFERRED
            }
        } catch (t: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a FAILED result by the generic
            // catch below.
            throw t
        } catch (t: Exception) {
            LogUtil.w(
                AppConfig.TAG,
                "Failed selection subscription refresh unavailable",
                t
            )
            // An exception seen after the request went stale is reported as CANCELLED rather than
            // FAILED.
            if (isCurrent()) FailedSelectionRefreshResult.FAILED else FailedSelectionRefreshResult.CANCELLED
        } finally {
            // This runs on every path, including the early CANCELLED returns and exceptions. The
            // lease is released with allRefreshed true only when every selected subscription
            // succeeded.
            app.finishSubscriptionUpdate(mutationLease, allRefreshed)
        }
    }

    /**
     * Enqueue/refresh periodic WorkManager tasks for subscriptions with autoUpdate
     * enabled and cancel them for the others.
     */
    fun sync(context: Context = AngApplication.application, forceReschedule: Boolean = false) {
        // REPLACE re-creates each periodic job with a freshly computed initial delay; KEEP leaves
        // already enqueued jobs untouched.
        val policy = if (forceReschedule) {
            ExistingPeriodicWorkPolicy.REPLACE
        } else {
            ExistingPeriodicWorkPolicy.KEEP
        }
        val scheduledIntervalMinutes =
            MmkvManager.decodeSettingsLong(PREF_MANAGED_SCHEDULED_INTERVAL_MINUTES, -1L)
        // True when the stored interval is missing (-1) or differs from the current managed
        // interval constant.
        val managedIntervalChanged = scheduledIntervalMinutes != SettingsManager.MANAGED_UPDATE_INTERVAL_MINUTES
        for (sub in MmkvManager.decodeSubscriptions()) {
            val isManagedSubscription = sub.guid == "bundled_fluffy_tunnel"
            // The managed subscription gets REPLACE whenever its recorded interval is stale,
            // overriding KEEP, so a changed interval reaches the job already enqueued.
            val applyPolicy = if (requiresManagedScheduleReplacement(sub.guid, scheduledIntervalMinutes)) {
                ExistingPeriodicWorkPolicy.REPLACE
            } else {
                policy
            }
            scheduleOne(
                context = context,
                subId = sub.guid,
                shouldRun = sub.subscription.autoUpdate,
                existingWorkPolicy = applyPolicy
            ) {
                // The new interval is recorded only after the enqueue succeeds, so a failed
                // enqueue keeps the old value and the next sync replaces again. With autoUpdate
                // off, scheduleOne cancels instead and never calls this.
                if (isManagedSubscription && managedIntervalChanged) {
                    MmkvManager.encodeSettings(
                        PREF_MANAGED_SCHEDULED_INTERVAL_MINUTES,
                        SettingsManager.MANAGED_UPDATE_INTERVAL_MINUTES
                    )
                }
            }
        }
        // Logged once the enqueues have been requested, not when they complete; completion is
        // logged per job by observeCompletion.
        LogUtil.i(
            AppConfig.TAG,
            "SubscriptionUpdater: sync requested forceReschedule=$forceReschedule managedIntervalChanged=$managedIntervalChanged"
        )
    }

    /**
     * Example: for the managed id with a recorded -1 this returns true; any other id returns false
     * whatever the interval.
     */
    internal fun requiresManagedScheduleReplacement(
        subscriptionId: String,
        scheduledIntervalMinutes: Long
    ): Boolean {
        return subscriptionId == "bundled_fluffy_tunnel" &&
            scheduledIntervalMinutes != SettingsManager.MANAGED_UPDATE_INTERVAL_MINUTES
    }

    fun syncOne(context: Context = AngApplication.application, subId: String) {
        // Unknown ids return without cancelling anything; REPLACE makes the next run count from
        // the current lastUpdated.
        val sub = MmkvManager.decodeSubscription(subId) ?: return
        scheduleOne(context, subId, sub.autoUpdate, ExistingPeriodicWorkPolicy.REPLACE)
    }

    /**
     * Schedule one durable fallback refresh for each enabled subscription.
     * The worker skips it when lastUpdated has advanced in the meantime.
     */
    fun scheduleAppLaunchRefresh(
        context: Context = AngApplication.application,
        initialDelayMillis: Long = 60_000L
    ) {
        val workManager = RemoteWorkManager.getInstance(context)
        // Only enabled subscriptions get a fallback, and each captures its current lastUpdated so
        // the worker can tell whether a refresh has happened since.
        for (cache in MmkvManager.decodeSubscriptions()
            .filter { it.subscription.enabled }) {
            // Negative delays are clamped to 0; the extra app-launch tag sets these one-time jobs
            // apart from periodic ones that share the updater tag.
            val request = OneTimeWorkRequestBuilder<UpdateTask>()
                .setInputData(
                    workDataOf(
                        KEY_SUB_ID to cache.guid,
                        KEY_APP_LAUNCH_REFRESH to true,
                        KEY_EXPECTED_LAST_UPDATED to cache.subscription.lastUpdated
                    )
                )
                .setInitialDelay(
                    initialDelayMillis.coerceAtLeast(0L),
                    TimeUnit.MILLISECONDS
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    RETRY_BACKOFF_SECONDS,
                    TimeUnit.SECONDS
                )
                .addTag("subscription_updater")
                .addTag(APP_LAUNCH_REFRESH_SUFFIX)
                .build()
            // The unique name differs from the periodic task name, so this one-time job never
            // replaces or blocks the periodic job.
            workManager.enqueueUniqueWork(
                appLaunchTaskName(cache.guid),
                // Keep an already queued fallback instead of replacing it.
                ExistingWorkPolicy.KEEP,
                request
            ).observeCompletion(
                "durable app-launch refresh [${cache.guid}] delay=" +
                    "${initialDelayMillis.coerceAtLeast(0L) / 1000}s"
            )
        }
    }

    /**
     * Cancel the pending app-launch refresh of every subscription.
     */
    fun cancelAppLaunchRefresh(context: Context = AngApplication.application) {
        val workManager = RemoteWorkManager.getInstance(context)
        // Walks all stored subscriptions, enabled or not, so fallbacks queued before a
        // subscription was disabled are cancelled too.
        for (cache in MmkvManager.decodeSubscriptions()) {
            workManager.cancelUniqueWork(appLaunchTaskName(cache.guid))
                .observeCompletion(
                    "cancel app-launch refresh [${cache.guid}]"
                )
        }
    }

    /**
     * Cancels both the periodic job and the one-time fallback for one id, each observed
     * separately.
     */
    fun cancelOne(context: Context = AngApplication.application, subId: String) {
        val workManager = RemoteWorkManager.getInstance(context)
        workManager.cancelUniqueWork(taskName(subId))
            .observeCompletion("cancel periodic refresh [$subId]")
        workManager.cancelUniqueWork(appLaunchTaskName(subId))
            .observeCompletion("cancel app-launch refresh [$subId]")
    }

    /**
     * Example: subId abc gives subscription_updater_abc, and appLaunchTaskName gives
     * subscription_updater_abc_app_launch_refresh.
     */
    private fun taskName(subId: String): String = "subscription_updater_$subId"

    private fun appLaunchTaskName(subId: String): String =
        "${taskName(subId)}_$APP_LAUNCH_REFRESH_SUFFIX"

    private fun scheduleOne(
        context: Context,
        subId: String,
        shouldRun: Boolean,
        existingWorkPolicy: ExistingPeriodicWorkPolicy,
        onScheduled: () -> Unit = {}
    ) {
        val workManager = RemoteWorkManager.getInstance(context)
        // Disabled auto-update cancels only the periodic job; a queued app-launch fallback stays,
        // and onScheduled is not called.
        if (!shouldRun) {
            workManager.cancelUniqueWork(taskName(subId))
                .observeCompletion("cancel periodic refresh [$subId]")
            return
        }

        // Re-read so interval and lastUpdated are current; a missing subscription leaves any
        // existing job as it is.
        val sub = MmkvManager.decodeSubscription(subId) ?: return
        // WorkManager's minimum periodic interval is 15 minutes, so smaller values, including 0 or
        // negatives, are raised to 15.
        val intervalMinutes = max(15L, sub.updateInterval)
        // Example: a 60 minute interval with lastUpdated 20 minutes ago gives a 40 minute delay,
        // so the first run lands one interval after the last update.
        val initialDelayMillis = calculatePeriodicInitialDelayMillis(
            lastUpdatedMillis = sub.lastUpdated,
            nowMillis = System.currentTimeMillis(),
            intervalMillis = intervalMinutes * 60_000L
        )

        val request = PeriodicWorkRequestBuilder<UpdateTask>(
            intervalMinutes,
            TimeUnit.MINUTES
        )
            .setInputData(workDataOf(KEY_SUB_ID to subId))
            .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                RETRY_BACKOFF_SECONDS,
                TimeUnit.SECONDS
            )
            .addTag("subscription_updater")
            .build()

        // onSuccess runs only after the enqueue future completes without exception.
        workManager.enqueueUniquePeriodicWork(taskName(subId), existingWorkPolicy, request)
            .observeCompletion(
                operation =
                    "periodic refresh [$subId] interval=${intervalMinutes}min " +
                    "initialDelay=${initialDelayMillis / 1000}s " +
                    "policy=$existingWorkPolicy",
                onSuccess = onScheduled
            )
    }

    /**
     * Delay until the next due time counted from lastUpdated; a missing,
     * future or overdue timestamp runs immediately.
     */
    internal fun calculatePeriodicInitialDelayMillis(
        lastUpdatedMillis: Long,
        nowMillis: Long,
        intervalMillis: Long
    ): Long {
        if (lastUpdatedMillis <= 0L) return 0L
        if (lastUpdatedMillis > nowMillis) return 0L
        // Example: lastUpdated 1_000_000, interval 900_000 and now 1_500_000 give 400_000 ms; with
        // now 2_000_000 the difference is -100_000, clamped to 0.
        val nextDueMillis = lastUpdatedMillis.plus(intervalMillis)
        return (nextDueMillis - nowMillis).coerceAtLeast(0L)
    }

    /**
     * get() rethrows a failed future as an ExecutionException, which the catch logs while skipping
     * onSuccess; an exception thrown by onSuccess is logged as a failure too.
     */
    private fun ListenableFuture<Void>.observeCompletion(
        operation: String,
        onSuccess: () -> Unit = {}
    ) {
        addListener({
            try {
                get()
                onSuccess()
                LogUtil.i(AppConfig.TAG, "SubscriptionUpdater: $operation completed")
            } catch (t: Exception) {
                LogUtil.e(AppConfig.TAG, "SubscriptionUpdater: $operation failed", t)
            }
        }, directExecutor)
    }

    /**
     * Any failure, even alongside successes, makes the whole worker run retry.
     */
    internal fun shouldRetrySubscriptionUpdate(failureCount: Int): Boolean {
        return failureCount > 0
    }

    /**
     * Example: expected 1000 and current 1000 runs; current 2000 skips; a smaller current value
     * also runs.
     */
    internal fun shouldRunAppLaunchRefresh(
        expectedLastUpdatedMillis: Long,
        currentLastUpdatedMillis: Long
    ): Boolean {
        // Only an unchanged timestamp means the durable fallback still needs
        // to do the work.
        return currentLastUpdatedMillis <= expectedLastUpdatedMillis
    }

    /**
     * Worker for both periodic and app-launch jobs; the app-launch input flag decides which checks
     * apply and whether the periodic job is rescheduled.
     */
    class UpdateTask(
        context: Context,
        params: WorkerParameters
    ) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val subId = inputData.getString(KEY_SUB_ID)
            val appLaunchRefresh =
                inputData.getBoolean(KEY_APP_LAUNCH_REFRESH, false)
            LogUtil.i(AppConfig.TAG, "SubscriptionUpdater automatic update starting: $subId")
            // Missing input returns success rather than retry, since a retry would get the same
            // input again.
            if (subId.isNullOrEmpty()) {
                LogUtil.w(AppConfig.TAG, "SubscriptionUpdater: missing subId in worker input")
                return Result.success()
            }

            val sub = MmkvManager.decodeSubscription(subId)
            if (sub == null) {
                LogUtil.w(AppConfig.TAG, "SubscriptionUpdater: no subscription found for $subId")
                return Result.success()
            }
            // App-launch fallbacks run even with autoUpdate off; periodic runs honor the flag.
            if (!appLaunchRefresh && !sub.autoUpdate) {
                LogUtil.i(AppConfig.TAG, "SubscriptionUpdater: auto-update disabled for $subId, skip")
                return Result.success()
            }
            if (appLaunchRefresh) {
                // A missing key defaults to the current value, which makes the check pass and the
                // refresh run.
                val expectedLastUpdated =
                    inputData.getLong(KEY_EXPECTED_LAST_UPDATED, sub.lastUpdated)
                if (!shouldRunAppLaunchRefresh(expectedLastUpdated, sub.lastUpdated)) {
                    LogUtil.i(
                        AppConfig.TAG,
                        "SubscriptionUpdater: foreground refresh already completed for $subId, skip backup"
                    )
                    return Result.success()
                }
            }

            val mutationLease =
                AngApplication.application.tryBeginSubscriptionUpdate()
            // A busy lease returns retry, so WorkManager re-runs the job after the 30 s
            // exponential backoff rather than blocking here.
            if (mutationLease == null) {
                LogUtil.i(
                    AppConfig.TAG,
                    "SubscriptionUpdater: another config mutation is active for $subId, retry"
                )
                return Result.retry()
            }
            val cache = SubscriptionCache(subId, sub)
            // Stays false on retry or exception, so finishSubscriptionUpdate is told the mutation
            // did not succeed.
            var mutationSucceeded = false
            return try {
                // A notification failure is logged and does not stop the update.
                runCatching {
                    NotificationHelper.notify(
                        NotificationChannelType.SUBSCRIPTION_UPDATE,
                        applicationContext,
                        applicationContext.getString(R.string.title_pref_auto_update_subscription),
                        "Updating ${cache.subscription.remarks}"
                    )
                }
                    .onFailure {
                        LogUtil.w(
                            AppConfig.TAG,
                            "SubscriptionUpdater: update notification unavailable",
                            it
                        )
                    }

                LogUtil.i(AppConfig.TAG, "SubscriptionUpdater automatic update: ---${cache.subscription.remarks}")
                val result = AngConfigManager.updateConfigViaSub(cache)
                val shouldRetry =
                    SubscriptionUpdater.shouldRetrySubscriptionUpdate(result.failureCount)
                // Success here means no failures at all; this flag is what finally reports with
                // the lease.
                mutationSucceeded = !shouldRetry
                SubscriptionUpdateUiNotifier.notifyIfChanged(applicationContext, result)

                if (shouldRetry) {
                    Result.retry()
                } else {
                    if (appLaunchRefresh && result.successCount > 0) {
                        // Reschedule the periodic work so its next run counts
                        // from this refresh.
                        SubscriptionUpdater.syncOne(applicationContext, subId)
                    }
                    Result.success()
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                LogUtil.e(AppConfig.TAG, "SubscriptionUpdater: automatic update failed", t)
                // Unexpected exceptions retry with the exponential backoff instead of failing the
                // job.
                Result.retry()
            } finally {
                AngApplication.application.finishSubscriptionUpdate(
                    mutationLease,
                    mutationSucceeded
                )
                // Cancelling the progress notification is best effort; any exception is swallowed
                // so the worker result stands.
                runCatching {
                    NotificationHelper.cancel(
                        NotificationChannelType.SUBSCRIPTION_UPDATE,
                        applicationContext
                    )
                }
            }
        }
    }
}
