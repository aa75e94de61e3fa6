/*
 * Keeps one lock-guarded record of registration, the current upstream and a generation counter
 * that rises on register, unregister, a successful loss and any change of network. onAvailable and
 * onCapabilitiesChanged hand out tokens stamped with the generation. shouldExecute and
 * claimPendingHandover refuse any token from an older generation or another network. register must
 * come first, because every other method returns false or null while unregistered.
 */
package com.belvetec.ang.service

/**
 * Atomically tracks the current upstream so callbacks for different network objects
 * cannot enqueue overlapping handovers.
 */
internal class NetworkHandoverTracker<T : Any> {
    internal data class HandoverToken<T : Any>(
        val network: T,
        val generation: Long,
    )

    internal data class AvailableDecision<T : Any>(
        val network: T,
        val generation: Long,
        val handover: HandoverToken<T>?,
    )

    private val lock = Any()
    private var registered = false
    private var upstream: T? = null
    private var hasSeenUpstream = false
    private var waitingForReplacement = false
    private var recoverOnFirstAvailable = false
    private var pendingHandover: HandoverToken<T>? = null
    private var generation = 0L

    fun register(recoverOnFirstAvailable: Boolean = false): Boolean = synchronized(lock) {
        if (registered) return@synchronized false
        generation += 1L
        registered = true
        upstream = null
        hasSeenUpstream = false
        waitingForReplacement = false
        this.recoverOnFirstAvailable = recoverOnFirstAvailable
        pendingHandover = null
        true
    }

    fun isRegisteredWithoutUpstream(): Boolean = synchronized(lock) { registered && upstream == null }

    fun isRegistered(): Boolean = synchronized(lock) { registered }

    /**
     * Makes the network the current upstream. A handover token is issued when recovery was
     * requested, when a replacement was awaited, or when the upstream switched networks.
     */
    fun onAvailable(network: T): AvailableDecision<T>? = synchronized(lock) {
        if (!registered) return@synchronized null
        val previous = upstream
        // Example: the first network after register gives no token unless recovery was armed. B
        // arriving while A is current gives a token because previous differs. A lost and then A
        // again gives a token because waitingForReplacement is set.
        val shouldHandover = recoverOnFirstAvailable ||
            (hasSeenUpstream && (waitingForReplacement || (previous != null && previous != network)))
        // A repeated callback for the current network keeps the generation and the pending token,
        // so tokens issued earlier still pass shouldExecute.
        if (previous != network) {
            generation += 1L
            pendingHandover = null
        }
        upstream = network
        hasSeenUpstream = true
        waitingForReplacement = false
        recoverOnFirstAvailable = false
        val handover = if (shouldHandover) HandoverToken(network, generation) else null
        // Only a new token replaces the pending one, so a repeated callback without a handover
        // leaves the stored token in place.
        if (handover != null) pendingHandover = handover
        AvailableDecision(network, generation, handover)
    }

    fun recoverOnNextAvailable(): Boolean = synchronized(lock) {
        if (!registered || upstream != null) return@synchronized false
        recoverOnFirstAvailable = true
        true
    }

    fun onLost(network: T): Boolean = synchronized(lock) {
        // A late loss of a network that is no longer the upstream is ignored, so it cannot clear
        // its replacement.
        if (!registered || upstream != network) return@synchronized false
        upstream = null
        // This is set only once an upstream has been seen, so the next onAvailable counts as a
        // replacement.
        waitingForReplacement = hasSeenUpstream
        pendingHandover = null
        generation += 1L
        true
    }

    /**
     * Returns a token for the current generation when the network is the current upstream,
     * otherwise null.
     */
    fun onCapabilitiesChanged(network: T): HandoverToken<T>? = synchronized(lock) {
        if (registered && upstream == network) HandoverToken(network, generation) else null
    }

    fun shouldExecute(token: HandoverToken<T>): Boolean = synchronized(lock) {
        registered && upstream == token.network && generation == token.generation
    }

    fun pendingHandover(network: T): HandoverToken<T>? = synchronized(lock) {
        pendingHandover?.takeIf {
            registered &&
                upstream == network &&
                it.network == network &&
                it.generation == generation
        }
    }

    fun claimPendingHandover(token: HandoverToken<T>): Boolean = synchronized(lock) {
        if (pendingHandover != token ||
            !registered ||
            upstream != token.network ||
            generation != token.generation
        ) {
            return@synchronized false
        }
        // Clearing the token makes the claim one-shot, so a second claim with the same token
        // fails.
        pendingHandover = null
        true
    }

    fun unregister(): Boolean = synchronized(lock) {
        if (!registered) return@synchronized false
        registered = false
        upstream = null
        hasSeenUpstream = false
        waitingForReplacement = false
        recoverOnFirstAvailable = false
        pendingHandover = null
        generation += 1L
        true
    }
}
