package com.belvetec.ang.core

object ServiceConnectionStateResolver {
    /**
     * Reports RUNNING only when the transport is active and the core is running and verified.
     * A pending background start, an unverified running core or an active recovery is reported
     * as VERIFYING.
     */
    fun resolve(
        coreRunning: Boolean,
        connectionVerified: Boolean,
        transportActive: Boolean,
        recoveryActive: Boolean = false,
        backgroundStartPending: Boolean = false
    ): ServiceConnectionState = when {
        // A pending background start takes precedence, even while the transport is inactive.
        backgroundStartPending -> ServiceConnectionState.VERIFYING
        !transportActive -> ServiceConnectionState.NOT_RUNNING
        coreRunning && connectionVerified -> ServiceConnectionState.RUNNING
        // Recovery alone keeps VERIFYING while the core is down; an unverified running core does
        // too.
        coreRunning || recoveryActive -> ServiceConnectionState.VERIFYING
        else -> ServiceConnectionState.NOT_RUNNING
    }
}
