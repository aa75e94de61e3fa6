/*
 * Captures the running core's identity together with the physical network epoch.
 */
package com.belvetec.ang.core

data class WakeRuntimeSnapshot(
    val coreIdentity: WakeCoreIdentity,
    val physicalNetworkEpoch: Long,
)
