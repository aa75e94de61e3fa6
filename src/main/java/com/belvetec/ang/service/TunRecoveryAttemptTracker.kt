package com.belvetec.ang.service

/**
 * Allows one recovery attempt at a time; begin hands out increasing ids and returns null while one
 * is active, and complete succeeds only for the active id.
 */
class TunRecoveryAttemptTracker {
    private var sequence = 0L
    private var activeAttempt: Long? = null

    fun begin(): Long? = synchronized(this) {
        if (activeAttempt != null) return null
        sequence += 1
        activeAttempt = sequence
        sequence
    }

    @Synchronized
    fun isCurrent(attempt: Long): Boolean = activeAttempt == attempt

    @Synchronized
    fun isInFlight(): Boolean = activeAttempt != null

    fun complete(attempt: Long): Boolean = synchronized(this) {
        if (activeAttempt != attempt) return false
        activeAttempt = null
        true
    }

    @Synchronized
    fun cancel() {
        activeAttempt = null
        // Advancing the sequence keeps every earlier id non-current and gives the next begin a
        // fresh one.
        sequence += 1
    }
}
