package com.belvetec.ang.core

/** Android service lifecycle status shown to UI, notifications, quick settings, and widgets. */
enum class ServiceConnectionState {
    /**
     * Transport down, or transport up with neither core nor recovery active.
     */
    NOT_RUNNING,
    /** Startup is pending, or the transport is active while the core is unverified or recovering. */
    VERIFYING,
    /** VPN transport is active and the core is running and verified. */
    RUNNING
}
