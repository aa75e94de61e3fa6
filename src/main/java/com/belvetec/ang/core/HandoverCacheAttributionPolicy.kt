/*
 * Decides whether a handover result may be cached: it must be probe-verified, on the same non-null
 * current network, and from the running core generation.
 */
package com.belvetec.ang.core

object HandoverCacheAttributionPolicy {
    fun <T> shouldCache(
        verifiedByTunnelProbe: Boolean,
        recoveryNetwork: T?,
        currentNetwork: T?,
        verifiedCoreGeneration: Long,
        runningCoreGeneration: Long?
    ): Boolean {
        // A null running generation never matches, so nothing is cached.
        val attributedToCurrentCore =
            runningCoreGeneration != null && verifiedCoreGeneration == runningCoreGeneration
        return verifiedByTunnelProbe &&
            recoveryNetwork != null &&
            recoveryNetwork == currentNetwork &&
            attributedToCurrentCore
    }
}
