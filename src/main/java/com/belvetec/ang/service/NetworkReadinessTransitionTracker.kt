/*
 * Remembers the readiness of one network at a time and raises a revision counter on every change
 * or clear. Each Transition is stamped with that revision, so isCurrent fails for it once any
 * later update or clear has run. Unlike the handover tracker, it holds no lock of its own.
 */
package com.belvetec.ang.service

/**
 * Tracks the readiness of the current network and numbers each change so that
 * stale transitions can be recognized.
 */
internal class NetworkReadinessTransitionTracker<T : Any> {
    internal data class Transition<T : Any>(
        val network: T,
        val change: NetworkMonitor.NetworkReadinessTransition,
        val revision: Long,
    )

    private var revision = 0L
    private var currentNetwork: T? = null
    private var currentReadiness: NetworkMonitor.NetworkReadiness? = null

    /** Records the readiness for the network; returns null when nothing changed. */
    fun updateCurrent(
        network: T,
        readiness: NetworkMonitor.NetworkReadiness,
    ): Transition<T>? {
        // Switching networks gives a null previous, so a new network's first readiness is reported
        // even if it equals the old network's readiness.
        val previous = if (currentNetwork == network) currentReadiness else null
        if (currentNetwork == network && previous == readiness) return null
        currentNetwork = network
        currentReadiness = readiness
        revision += 1L
        return Transition(
            network = network,
            change = NetworkMonitor.NetworkReadinessTransition(previous, readiness),
            revision = revision,
        )
    }

    fun clear() {
        currentNetwork = null
        currentReadiness = null
        revision += 1L
    }

    fun isCurrentReady(network: T): Boolean =
        currentNetwork == network && currentReadiness?.readyForRecovery == true

    fun isCurrent(transition: Transition<T>): Boolean =
        transition.revision == revision &&
            transition.network == currentNetwork &&
            transition.change.current == currentReadiness
}
