package com.belvetec.ang.service

object BackgroundVpnStartPolicy {

    const val BUSY_TIMEOUT_MS = 35_000L

    /**
     * Null means never busy. For example, busy since 1000 expires once now reaches 36000.
     */
    fun busyWaitExpired(firstBusyAt: Long?, nowElapsed: Long): Boolean =
        firstBusyAt != null && nowElapsed - firstBusyAt >= BUSY_TIMEOUT_MS

    fun command(
        hasIntent: Boolean,
        boot: Boolean,
        admitted: Boolean,
        deferred: Boolean,
        promotion: Boolean
    ): VpnStartCommand = when {
        // Branch order is priority: a missing intent wins, then admitted, deferred, promotion and
        // boot.
        !hasIntent -> VpnStartCommand.STICKY
        admitted -> VpnStartCommand.DIRECT
        deferred -> VpnStartCommand.DEFERRED
        promotion -> VpnStartCommand.PROMOTION
        boot -> VpnStartCommand.BOOT
        else -> VpnStartCommand.SYSTEM
    }

    /**
     * Bootstrapping from the attached service is only allowed while neither
     * the VPN lifecycle nor the worker is active.
     */
    fun mayBootstrapFromAttachedService(
        lifecycleActive: Boolean,
        workerActive: Boolean
    ): Boolean = !lifecycleActive && !workerActive

    /**
     * Connecting requires no active lifecycle or worker, no pending stop and
     * no explicit stop during the current boot.
     */
    fun mayConnect(
        lifecycleActive: Boolean,
        workerActive: Boolean,
        stopPending: Boolean,
        explicitlyStoppedThisBoot: Boolean
    ): Boolean = !lifecycleActive && !workerActive &&
        !stopPending && !explicitlyStoppedThisBoot
}
