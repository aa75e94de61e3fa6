/*
 * Decides whether automatic server selection is still running by weighing flags kept in
 * MmkvManager against a scan for the live test worker service. When the two disagree, isActive
 * cancels the request or finishes the selection before returning false.
 */
package com.belvetec.ang.service

import android.app.ActivityManager
import android.content.Context
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager

/** Checks whether automatic server selection is currently running. */
object AutomaticSelectionRuntime {

    /**
     * Any exception yields false, and a null manager or list also ends as false through the ==
     * true check.
     */
    fun vpnProcessAlive(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(ActivityManager::class.java)
        manager?.getRunningServices(Int.MAX_VALUE)?.any { service ->
            service.service.className == CoreVpnService::class.java.name && service.pid > 0
        } == true
    }.getOrDefault(false)

    fun workerAlive(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(ActivityManager::class.java)
        manager?.getRunningServices(Int.MAX_VALUE)?.any { service ->
            service.service.className == CoreTestService::class.java.name && service.pid > 0
        } == true
    }.getOrDefault(false)

    fun isActive(context: Context): Boolean {
        val requestId = MmkvManager.getAutoSelectionRequestId()
        val persistedProgress = MmkvManager.isAutoSelectionInProgress()
        // A recoverable or pending request counts as active even with no worker process.
        if (MmkvManager.getRecoverableAutoSelectionRequest() != null) {
            return true
        }
        if (requestId != null && MmkvManager.isAutoSelectionRequestPending()) {
            return true
        }
        val manager = context.getSystemService(ActivityManager::class.java)
            ?: return persistedProgress || requestId != null
        val services = manager.getRunningServices(Int.MAX_VALUE)
        // A service recorded with no process (pid 0, awaiting restart) is not alive.
        val workerAlive = services.any {
            it.service.className == CoreTestService::class.java.name && it.pid > 0
        }
        if (workerAlive && requestId != null
            && MmkvManager.autoSelectionProgressOwnedBy(requestId)
        ) {
            // A live worker that owns the progress sets the in-progress flag again.
            MmkvManager.markAutoSelectionInProgressIfCurrent(requestId)
            return true
        }
        if (!persistedProgress) {
            // A request with neither a persisted flag nor a live worker is cancelled.
            if (requestId != null && !workerAlive) {
                CoreServiceManager.cancelAutomaticSelection(
                    context,
                    requestId
                )
            }
            return false
        }
        // persistedProgress is true here, so this fails only when the worker is dead, as with
        // (true, false).
        if (!automaticSelectionIsActive(persistedProgress, workerAlive)) {
            if (requestId != null) {
                MmkvManager.finishAutoSelectionRequestIfCurrent(requestId)
            } else {
                MmkvManager.clearAutoSelectionProgressIfNoRequest()
            }
            AngApplication.application.finishAutomaticSelection()
            VpnLauncherShortcutPublisher.refreshFromRuntime(context)
            return false
        }
        return true
    }

}

fun automaticSelectionIsActive(persistedMarker: Boolean, workerRunning: Boolean): Boolean =
    persistedMarker && workerRunning
