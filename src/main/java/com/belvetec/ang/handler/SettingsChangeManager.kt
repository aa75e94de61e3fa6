package com.belvetec.ang.handler

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settings changes that the main screen acts on when it comes back: a service restart, so the
 * running VPN takes the new settings. The request is taken once.
 */
object SettingsChangeManager {
    private val restartService = AtomicBoolean(false)

    fun makeRestartService() = restartService.set(true)

    /** The settings screen asks for it with each restart; this app has no group tabs to rebuild. */
    fun makeSetupGroupTab() = Unit

    fun consumeRestartService(): Boolean = restartService.getAndSet(false)
}
