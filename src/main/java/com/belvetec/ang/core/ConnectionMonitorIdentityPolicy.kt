/*
 * Compares the core generation and physical network epoch a monitor captured with the current
 * values. allowsFailover adds the reload, monitor and lifecycle flags in front of that comparison.
 */
package com.belvetec.ang.core

/** Failover is allowed only while the monitor's core generation and network epoch are still current. */
object ConnectionMonitorIdentityPolicy {
    /**
     * Returns false whenever no core generation is running, whatever the expected values are.
     */
    fun matches(
        expectedCoreGeneration: Long,
        runningCoreGeneration: Long?,
        expectedPhysicalNetworkEpoch: Long,
        currentPhysicalNetworkEpoch: Long,
    ): Boolean =
        runningCoreGeneration != null &&
            expectedCoreGeneration == runningCoreGeneration &&
            expectedPhysicalNetworkEpoch == currentPhysicalNetworkEpoch

    fun allowsFailover(
        reloadInProgress: Boolean,
        monitorCurrent: Boolean,
        lifecycleCurrent: Boolean,
        expectedCoreGeneration: Long,
        runningCoreGeneration: Long?,
        expectedPhysicalNetworkEpoch: Long,
        currentPhysicalNetworkEpoch: Long,
    ): Boolean = !reloadInProgress &&
        monitorCurrent &&
        lifecycleCurrent &&
        matches(
            expectedCoreGeneration = expectedCoreGeneration,
            runningCoreGeneration = runningCoreGeneration,
            expectedPhysicalNetworkEpoch = expectedPhysicalNetworkEpoch,
            currentPhysicalNetworkEpoch = currentPhysicalNetworkEpoch,
        )
}
