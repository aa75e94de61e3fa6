package com.belvetec.ang.core

/**
 * Correlates VPN binder attachments with lifecycle-owned Service instances.
 *
 * Every attachment receives a new session token. Detachment clears the attached session only when
 * both the owner and its token match. A lifecycle owner claims one attached token and releases
 * only that same owner/token pair.
 */
class ServiceSessionTracker<Owner : Any> {
    private companion object {
        /** Sentinel token that can never match a callback from a real Service session. */
        const val NO_TOKEN = 0L
    }

    data class Session<Owner : Any>(
        val owner: Owner,
        val token: Long
    )

    private var lastToken = NO_TOKEN
    private var attachedOwner: Owner? = null
    private var attachedToken = NO_TOKEN
    private var lifecycleOwner: Owner? = null
    private var lifecycleToken = NO_TOKEN

    @Synchronized
    fun attach(owner: Owner): Long {
        // Tokens are never reused; exhaustion throws instead of wrapping back to NO_TOKEN or
        // negative values.
        check(lastToken < Long.MAX_VALUE) { "Service session token space exhausted" }
        lastToken += 1L
        // A new attach replaces the previous session, so callbacks carrying the older token stop
        // matching.
        attachedOwner = owner
        attachedToken = lastToken
        return lastToken
    }

    fun isAttached(owner: Owner, token: Long): Boolean = synchronized(this) {
        matches(attachedOwner, attachedToken, owner, token)
    }

    fun claimLifecycle(owner: Owner, token: Long): Boolean = synchronized(this) {
        // Only the currently attached owner/token pair may claim the lifecycle.
        if (!matches(attachedOwner, attachedToken, owner, token)) return false
        val currentOwner = lifecycleOwner
        // The first claimant is recorded; any other owner or token is refused until it releases.
        if (currentOwner == null) {
            lifecycleOwner = owner
            lifecycleToken = token
            return true
        }
        // Re-claiming with the same pair returns true, so repeated claims are harmless.
        return matches(currentOwner, lifecycleToken, owner, token)
    }

    fun releaseLifecycle(owner: Owner, token: Long): Boolean = synchronized(this) {
        if (!matches(lifecycleOwner, lifecycleToken, owner, token)) return false
        lifecycleOwner = null
        // Release leaves the binder attachment untouched; the two are tracked independently.
        lifecycleToken = NO_TOKEN
        return true
    }

    fun isLifecycleOwner(owner: Owner, token: Long): Boolean = synchronized(this) {
        matches(lifecycleOwner, lifecycleToken, owner, token)
    }

    /** Returns the exact currently-live binder-session identity, if one exists. */
    @Synchronized
    fun attachedSession(): Session<Owner>? = attachedOwner?.let { Session(it, attachedToken) }

    /** Returns the current lifecycle owner session, if one exists. */
    @Synchronized
    fun lifecycleSession(): Session<Owner>? = lifecycleOwner?.let { Session(it, lifecycleToken) }

    fun detach(owner: Owner, token: Long): Boolean = synchronized(this) {
        if (!matches(attachedOwner, attachedToken, owner, token)) return false
        attachedOwner = null
        attachedToken = NO_TOKEN
        return true
    }

    /**
     * Owners compare by identity, so two distinct instances that are equal never match.
     */
    private fun matches(storedOwner: Owner?, storedToken: Long, owner: Owner, token: Long): Boolean =
        storedOwner === owner && storedToken == token
}
