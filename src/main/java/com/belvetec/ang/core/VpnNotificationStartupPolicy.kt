package com.belvetec.ang.core

/**
 * Pure rules for the VPN service notification at startup.
 */
object VpnNotificationStartupPolicy {
    /** A sticky connection is restored only when requested and no explicit stop is pending. */
    fun mayRestoreStickyConnection(
        connectionRequested: Boolean,
        explicitStopPending: Boolean
    ): Boolean = connectionRequested && !explicitStopPending

    /** Sticky state is kept for a deferred command only while the service lifecycle is active. */
    fun shouldKeepStickyForDeferredCommand(serviceLifecycleActive: Boolean): Boolean =
        serviceLifecycleActive

    /** Avoid replacing an already-active notification with a connecting placeholder. */
    fun shouldShowConnectingPlaceholder(serviceLifecycleActive: Boolean): Boolean =
        !serviceLifecycleActive
}
