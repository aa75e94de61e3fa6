/*
 * A failed lookup gives UNKNOWN, never EXITED.
 */
package com.belvetec.ang.service

object NativeWorkerLivenessPolicy {
    fun evaluate(
        expected: NativeWorkerIdentity,
        observed: Pair<NativeWorkerIdentity, Char>?,
        lookupSucceeded: Boolean,
    ): NativeWorkerLiveness = when {
        !lookupSucceeded -> NativeWorkerLiveness.UNKNOWN
        // A reused TID has a different start time, so a mismatch counts as exit, as do zombie and
        // dead states.
        observed?.first != expected || observed.second in "ZXx" -> NativeWorkerLiveness.EXITED
        else -> NativeWorkerLiveness.ALIVE
    }
}
