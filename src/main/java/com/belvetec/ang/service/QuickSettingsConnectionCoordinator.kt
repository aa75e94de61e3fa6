/*
 * Decides what happens when the quick-settings tile, the launcher shortcut or the VPN service
 * itself asks to bring the VPN up, and reports the outcome as a QuickSettingsConnectionResult.
 * connect runs refusal checks in a fixed order: pending stop, background-only guards, account
 * access, then system VPN consent. It then resumes a saved automatic selection, starts a new one,
 * or connects straight to the selected profile. Selection state is shared through MmkvManager and
 * the application object. Once a selection slot is taken, every later failure path releases it,
 * and each successful start schedules the launcher shortcut.
 */
package com.belvetec.ang.service

import android.content.Context
import android.net.VpnService
import android.widget.Toast
import com.belvetec.ang.AngApplication
import com.belvetec.ang.account.AccountAccessBlockReason
import com.belvetec.ang.account.AccountAccessPolicy
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.account.AccountTrafficAccessPolicy
import com.belvetec.ang.account.TrialAccessStore
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.connectRefusalMessage
import com.belvetec.ang.ui.location.VpnConnectionLocationResolver
import com.belvetec.ang.util.MessageUtil

object QuickSettingsConnectionCoordinator {
    /**
     * fromBackgroundVpnService marks a call from the VPN service rather than a user tap; only such
     * calls are refused after an explicit stop this boot or while a lifecycle, automatic connect
     * or mutation admission is active, and only they may resume a saved request.
     * resetToGlobalAutomatic applies only to non-background calls.
     */
    fun connect(
        context: Context,
        fromBackgroundVpnService: Boolean = false,
        resetToGlobalAutomatic: Boolean = false,
    ): QuickSettingsConnectionResult {
        // A pending conditional stop refuses every caller, so a new connect does not start while
        // that stop is still pending.
        if (MmkvManager.isConditionalVpnStopPending()) {
            return QuickSettingsConnectionResult.StopInProgress
        }
        if (fromBackgroundVpnService && MmkvManager.wasVpnExplicitlyStoppedThisBoot()) {
            return QuickSettingsConnectionResult.StopInProgress
        }
        if (fromBackgroundVpnService &&
            (CoreServiceManager.isServiceLifecycleActive() ||
                CoreTestService.isAutomaticConnectActive() ||
                MmkvManager.isVpnMutationAdmissionPending())
        ) {
            return QuickSettingsConnectionResult.SelectionBusy
        }
        // Account checks come before the consent check, so a blocked account gets its own refusal
        // instead of a permission prompt.
        when (accessBlockReason()) {
            null -> Unit
            AccountAccessBlockReason.EXPIRED -> return QuickSettingsConnectionResult.SubscriptionExpired
            AccountAccessBlockReason.INACTIVE -> return QuickSettingsConnectionResult.SubscriptionInactive
            AccountAccessBlockReason.TRAFFIC_EXHAUSTED -> return QuickSettingsConnectionResult.TrafficExhausted
        }

        // VpnService.prepare returns null when consent is already granted and an Intent otherwise;
        // an exception is reported as StartFailed.
        val permissionIntent = try {
            VpnService.prepare(context)
        } catch (_: Exception) {
            return QuickSettingsConnectionResult.StartFailed
        }
        // The consent intent can only be launched by an activity, so it is handed back to the
        // caller; toggle returns true for it.
        if (permissionIntent != null) {
            return QuickSettingsConnectionResult.VpnPermissionRequired(permissionIntent)
        }

        if (resetToGlobalAutomatic && !fromBackgroundVpnService) {
            MmkvManager.setAutomaticServerSelection(true)
        }
        // Example: a background call with a saved recoverable request resumes it, while a tile tap
        // with the same saved request starts a fresh selection, because recoverableRequest is
        // forced to null.
        return if (MmkvManager.isAutomaticServerSelection()) {
            val recoverableRequest = if (fromBackgroundVpnService) {
                MmkvManager.getRecoverableAutoSelectionRequest()
            } else {
                null
            }
            if (recoverableRequest != null) {
                resumeAutomaticSelection(context, recoverableRequest)
            } else {
                startAutomaticSelection(context, fromBackgroundVpnService)
            }
        } else {
            startDirectConnection(context)
        }
    }

    /**
     * A tap on the tile or the launcher shortcut: cancels a selection in progress, stops a running
     * core, else connects; a refused connect shows the main screen's message as a toast. True when
     * the connect needs the system's VPN consent, which only an activity can ask for.
     */
    fun toggle(context: Context): Boolean {
        // When the core runs and a selection is also in progress, the tap cancels the selection
        // rather than stopping the VPN.
        when (resolveVpnToggleAction(CoreServiceManager.isRunning(), MmkvManager.isAutoSelectionInProgress())) {
            VpnToggleAction.STOP_VPN -> CoreServiceManager.stopVService(context)
            VpnToggleAction.CANCEL_AUTOMATIC_SELECTION -> cancelAutomaticSelection(context)
            VpnToggleAction.START_VPN -> when (val result = connect(context)) {
                is QuickSettingsConnectionResult.VpnPermissionRequired -> return true
                QuickSettingsConnectionResult.AutomaticSelectionStarted,
                QuickSettingsConnectionResult.DirectConnectionStarted -> Unit
                else -> Toast.makeText(context, connectRefusalMessage(result), Toast.LENGTH_SHORT).show()
            }
        }
        return false
    }

    /**
     * Cancels the selection in the core service, releases the application's selection slot once
     * the worker stops, and then refreshes the shortcut from runtime state.
     */
    fun cancelAutomaticSelection(context: Context) {
        CoreServiceManager.cancelAutomaticSelection(context)
        AngApplication.application.finishAutomaticSelectionAfterWorkerStops()
        VpnLauncherShortcutPublisher.refreshFromRuntime(context)
    }

    /**
     * Replays a saved request under its existing automaticRequestId, so no new slot or attempt is
     * taken and nothing needs releasing on failure.
     */
    private fun resumeAutomaticSelection(
        context: Context,
        request: TestServiceMessage,
    ): QuickSettingsConnectionResult {
        val admitted = CoreServiceManager.prepareVpnServiceForBackgroundConnect(
            context,
            request.automaticRequestId,
        )
        // The check short-circuits, so the message is never sent when the service is not admitted.
        if (!admitted || !MessageUtil.sendMsg2TestService(context, request)) {
            return QuickSettingsConnectionResult.StartFailed
        }
        VpnLauncherShortcutPublisher.schedule(context, true)
        return QuickSettingsConnectionResult.AutomaticSelectionStarted
    }

    private fun startAutomaticSelection(
        context: Context,
        fromBackgroundVpnService: Boolean,
    ): QuickSettingsConnectionResult {
        val locations = VpnConnectionLocationResolver.automaticSelectionLocations()
        // An empty candidate list is refused before any selection state is taken.
        if (locations.isEmpty()) {
            return QuickSettingsConnectionResult.NoAvailableServers
        }

        val application = AngApplication.application
        // There are two guards, the application slot and the persisted attempt id; if either is
        // taken, the refusal is StopInProgress when a conditional stop is pending and
        // SelectionBusy otherwise.
        if (!application.tryBeginAutomaticSelection()) {
            return if (MmkvManager.isConditionalVpnStopPending()) {
                QuickSettingsConnectionResult.StopInProgress
            } else {
                QuickSettingsConnectionResult.SelectionBusy
            }
        }
        val attemptId = MmkvManager.tryBeginAutoSelectionRequest()
        if (attemptId == null) {
            // The application slot was already taken above, so it is released before returning.
            application.finishAutomaticSelection()
            return if (MmkvManager.isConditionalVpnStopPending()) {
                QuickSettingsConnectionResult.StopInProgress
            } else {
                QuickSettingsConnectionResult.SelectionBusy
            }
        }
        val bootstrapService = fromBackgroundVpnService &&
            BackgroundVpnStartPolicy.mayBootstrapFromAttachedService(
                CoreServiceManager.isServiceLifecycleActive(),
                CoreTestService.isAutomaticConnectActive(),
            )
        // Direct bootstrap is allowed for this attemptId when the attached background service may
        // bootstrap or the VPN process is not alive.
        if (
            bootstrapService ||
            !AutomaticSelectionRuntime.vpnProcessAlive(context)
        ) {
            MmkvManager.allowAutoSelectionDirectBootstrapIfCurrent(attemptId)
        }
        val locationIds = locations.map { it.guid }
        // The request carries the cached subscription id, the candidate guids, the country id
        // (empty when unset) and attemptId.
        val request = TestServiceMessage(
            7,
            MmkvManager.decodeSettingsString("cache_subscription_id", "") ?: "",
            locationIds,
            true,
            12,
            MmkvManager.getAutomaticSelectionCountryId().orEmpty(),
            attemptId,
        )
        // The request is saved before the service is prepared; if either step fails, both the
        // persisted attempt and the application slot are released.
        if (
            !MmkvManager.saveAutoSelectionRequest(request) ||
            !CoreServiceManager.prepareVpnServiceForBackgroundConnect(context, attemptId)
        ) {
            MmkvManager.finishAutoSelectionRequestIfCurrent(attemptId)
            application.finishAutomaticSelection()
            return QuickSettingsConnectionResult.StartFailed
        }

        // Old delay results for the candidates are cleared only after the attempt is committed,
        // just before the message is sent.
        MmkvManager.clearAllTestDelayResults(locationIds)
        if (!MessageUtil.sendMsg2TestService(context, request)) {
            // The service was already prepared for this attempt, so a failed send cancels it in
            // the core service as well as releasing the slot.
            CoreServiceManager.cancelAutomaticSelection(context, attemptId)
            application.finishAutomaticSelection()
            VpnLauncherShortcutPublisher.refreshFromRuntime(context)
            return QuickSettingsConnectionResult.StartFailed
        }
        VpnLauncherShortcutPublisher.schedule(context, true)
        return QuickSettingsConnectionResult.AutomaticSelectionStarted
    }

    private fun startDirectConnection(context: Context): QuickSettingsConnectionResult {
        // A blank or missing guid, and a guid whose config fails to decode, both yield
        // NoSelectedProfile.
        val selectedGuid = MmkvManager.getSelectServer().orEmpty().takeIf { it.isNotBlank() }
            ?: return QuickSettingsConnectionResult.NoSelectedProfile
        val profile = MmkvManager.decodeServerConfig(selectedGuid)
            ?: return QuickSettingsConnectionResult.NoSelectedProfile
        // The selected profile is only the fallback; the resolver may pick another location using
        // the lock flag and each guid's stored testDelayMillis, which is null without affiliation
        // info.
        val fallbackLocation = ServersCache(selectedGuid, profile)
        val targetLocation = VpnConnectionLocationResolver.preferredManualLocation(
            VpnConnectionLocationResolver.allLocations(),
            fallbackLocation,
            MmkvManager.isManualLocationVariantLocked(),
        ) { guid ->
            MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis
        }

        if (!CoreServiceManager.startVService(context, targetLocation.guid)) {
            VpnLauncherShortcutPublisher.refreshFromRuntime(context)
            return QuickSettingsConnectionResult.StartFailed
        }
        VpnLauncherShortcutPublisher.schedule(context, true)
        return QuickSettingsConnectionResult.DirectConnectionStarted
    }

    /**
     * A loaded session alone decides the result; when loading throws or finds none, only the
     * trial's traffic is checked, so the only possible block is TRAFFIC_EXHAUSTED.
     */
    private fun accessBlockReason(): AccountAccessBlockReason? {
        val session = runCatching { AccountSessionStore.load() }.getOrNull()
        if (session != null) {
            return AccountAccessPolicy.blockReason(session)
        }
        return if (AccountTrafficAccessPolicy.isExhausted(TrialAccessStore.load())) {
            AccountAccessBlockReason.TRAFFIC_EXHAUSTED
        } else {
            null
        }
    }
}
