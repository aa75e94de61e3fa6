/*
 * Suspending extension run after an automatic selection pass fails: it refreshes the subscription
 * on the IO dispatcher, recomputes the candidate GUIDs for the requested scope, saves the updated
 * request, then either starts a new measurement or schedules a reconnect. After each suspension it
 * compares generation with refreshGeneration and rechecks the requested scope, so a superseded
 * refresh returns without touching service state. It reads and writes the service's
 * invalidCandidateGuids, autoSelectionRequest, reconnectBackoff and refreshAfterFailureJob.
 */
package com.belvetec.ang.service

import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.FailedSelectionRefreshResult
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.ui.location.VpnConnectionLocationResolver
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoreTestService.refreshAfterFailure(
    generation: Long,
    message: TestServiceMessage,
    startId: Int,
    preserveExistingVpn: Boolean
) {
    try {
        val refreshResult = withContext(Dispatchers.IO) {
            // Direct bootstrap is passed as a lambda, so the updater evaluates it when it asks; it
            // holds only if the existing VPN need not be kept, no automatic VPN is committed,
            // storage allows it for this request ID, the scope is still current and no service
            // lifecycle is active.
            SubscriptionUpdater.refreshAfterFailedSelectionPass(
                context = this@refreshAfterFailure,
                requestId = message.automaticRequestId,
                subscriptionId = message.subscriptionId,
                allowDirectBootstrap = {
                    !preserveExistingVpn &&
                        !activeAutomaticVpnCommitted &&
                        MmkvManager.isAutoSelectionDirectBootstrapAllowed(message.automaticRequestId) &&
                        isRequestedScopeCurrent(message) &&
                        !CoreServiceManager.isServiceLifecycleActive()
                },
                isRequestCurrent = { isRequestedScopeCurrent(message) }
            )
        }
        // A changed generation, a scope that is no longer current, or a cancelled refresh means
        // the result is stale, and it is dropped.
        if (generation != refreshGeneration ||
            !isRequestedScopeCurrent(message) ||
            refreshResult == FailedSelectionRefreshResult.CANCELLED
        ) {
            return
        }

        // A blank automaticScopeId is passed as null when filtering locations for automatic
        // selection.
        val freshGuids = withContext(Dispatchers.IO) {
            VpnConnectionLocationResolver.allLocations(message.subscriptionId)
                .let { nodes ->
                    VpnConnectionLocationResolver.automaticSelectionLocations(
                        nodes,
                        message.automaticScopeId.ifBlank { null }
                    )
                }
                .map { it.guid }
        }
        // Checked again because state may have changed while the location lookup was suspended on
        // IO.
        if (generation != refreshGeneration || !isRequestedScopeCurrent(message)) {
            return
        }
        val refreshedMessage = message.copy(serverGuids = freshGuids)
        // If the save fails, the in-memory request is left as it was and the reconnect schedule
        // retries it.
        if (!MmkvManager.saveAutoSelectionRequest(refreshedMessage)) {
            scheduleReconnect(message, startId, preserveExistingVpn)
            return
        }
        // Compared as sets, so a reorder alone keeps the invalid list: [a, b] against [b, a]
        // clears nothing.
        if (freshGuids.toSet() != message.serverGuids.toSet()) {
            invalidCandidateGuids.clear()
        }
        autoSelectionRequest = CoreTestService.PendingNetworkStart(refreshedMessage, startId)
        refreshAfterFailureJob = null
        // Only an UPDATED refresh with at least one GUID measures again at once with a reset
        // backoff; any other result goes to the reconnect schedule.
        if (refreshResult == FailedSelectionRefreshResult.UPDATED && freshGuids.isNotEmpty()) {
            invalidCandidateGuids.clear()
            reconnectBackoff.reset()
            startMeasureWorker(refreshedMessage, startId)
        } else {
            scheduleReconnect(refreshedMessage, startId, preserveExistingVpn)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged and answered with
        // a reconnect.
        throw e
    } catch (e: Exception) {
        LogUtil.w("com.example.vpnclient", "Failed-pass subscription refresh failed", e)
        if (generation == refreshGeneration && isRequestedScopeCurrent(message)) {
            refreshAfterFailureJob = null
            scheduleReconnect(message, startId, preserveExistingVpn)
        }
    } finally {
        // Cleared only for the current generation, so a newer refresh keeps its job reference.
        if (generation == refreshGeneration) {
            refreshAfterFailureJob = null
        }
    }
}
