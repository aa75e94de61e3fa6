package com.belvetec.ang.core

/** Checks whether the current runtime still runs the core captured before a wake operation. */
object WakeRuntimeCommitPolicy {
    /**
     * A null runtime never matches. physicalNetworkEpoch takes no part in the comparison.
     */
    fun isSameCore(
        capturedIdentity: WakeCoreIdentity,
        currentRuntime: WakeRuntimeSnapshot?,
    ): Boolean = currentRuntime?.coreIdentity == capturedIdentity
}
