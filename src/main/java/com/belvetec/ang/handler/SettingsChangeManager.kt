package com.belvetec.ang.handler

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settings changes that the main screen acts on when it comes back: a service restart, so the
 * running VPN takes the new settings, and a rebuild of the group tabs. Each request is taken once.
 */
object SettingsChangeManager {
    private val restartService = AtomicBoolean(false)
    private val setupGroupTab = AtomicBoolean(false)

    fun makeRestartService() = restartService.set(true)

    fun makeSetupGroupTab() = setupGroupTab.set(true)

    fun consumeRestartService(): Boolean = restartService.getAndSet(false)

    fun consumeSetupGroupTab(): Boolean = setupGroupTab.getAndSet(false)
}
