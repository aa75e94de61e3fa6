/*
 * Runs service teardown steps so that each failure is passed to onFailure and swallowed instead of
 * thrown. shutdown stops tun2socks, inline or through scheduleTunStop, asks the core to stop,
 * cancels the notification and stops the service. It closes the VPN interface only after
 * tun2socks, the core and those later steps have all finished, on whichever thread finishes last.
 */
package com.belvetec.ang.service

import java.util.concurrent.atomic.AtomicBoolean

internal object ServiceLifecycleSafety {
    private fun reportSafely(
        onFailure: (String, Throwable) -> Unit,
        stage: String,
        failure: Throwable,
    ) {
        // A reporter that throws is swallowed too, so reporting can never break the teardown
        // sequence.
        runCatching { onFailure(stage, failure) }
    }

    fun runStep(
        stage: String,
        onFailure: (String, Throwable) -> Unit,
        operation: () -> Unit,
    ): Boolean =
        runCatching(operation).fold(
            onSuccess = { true },
            onFailure = { failure ->
                reportSafely(onFailure, stage, failure)
                false
            },
        )

    /**
     * A thrown failure is returned as false, the same as the operation itself returning false.
     */
    fun runBoolean(
        stage: String,
        onFailure: (String, Throwable) -> Unit,
        operation: () -> Boolean,
    ): Boolean =
        runCatching(operation).getOrElse { failure ->
            reportSafely(onFailure, stage, failure)
            false
        }

    fun shutdown(
        stopTun2Socks: () -> Unit,
        requestCoreStop: ((() -> Unit)) -> Boolean,
        closeInterface: () -> Unit,
        cancelNotification: () -> Unit,
        stopService: (() -> Unit)?,
        onFailure: (String, Throwable) -> Unit,
        scheduleTunStop: ((() -> Unit) -> Unit)? = null,
    ) {
        // The flags are atomic because the completions can arrive on other threads; compareAndSet
        // on completed lets closeInterface run at most once.
        val tunFinished = AtomicBoolean(false)
        val coreFinished = AtomicBoolean(false)
        val prerequisitesComplete = AtomicBoolean(false)
        val completed = AtomicBoolean(false)
        fun finishIfReady() {
            // Closes the interface once, after tun2socks, the core and the
            // remaining shutdown steps have all finished.
            if (
                tunFinished.get() &&
                coreFinished.get() &&
                prerequisitesComplete.get() &&
                completed.compareAndSet(false, true)
            ) {
                runStep("close VPN interface", onFailure, closeInterface)
            }
        }
        val onCoreStopped = {
            coreFinished.set(true)
            finishIfReady()
        }
        val tunStopCompletion = {
            var succeeded = false
            try {
                succeeded = runStep("stop tun2socks", onFailure, stopTun2Socks)
            } finally {
                // Only a successful stop marks tun2socks finished; after a failed stop, this call
                // does not close the interface.
                tunFinished.set(succeeded)
                finishIfReady()
            }
            Unit
        }
        if (scheduleTunStop == null) {
            tunStopCompletion()
        } else {
            // If scheduling throws, the completion may never run, and then the interface stays
            // open.
            runStep("schedule tun2socks stop", onFailure) {
                scheduleTunStop(tunStopCompletion)
            }
        }
        // False or a thrown failure is taken to mean that onCoreStopped will not be called later.
        val coreCompletionAccepted = runBoolean("stop core", onFailure) {
            requestCoreStop(onCoreStopped)
        }
        if (!coreCompletionAccepted) {
            // There is no terminal core callback to wait for.
            coreFinished.set(true)
        }
        runStep("cancel notification", onFailure, cancelNotification)
        stopService?.let { stop -> runStep("stop service", onFailure, stop) }
        // This is set last so the interface closes only after the notification and service steps
        // have run, even if both callbacks have already fired.
        prerequisitesComplete.set(true)
        finishIfReady()
    }
}
