package com.belvetec.ang.service

/**
 * Asks for confirmation only with at least three outcomes where failures are a strict majority: 2
 * failures of 3 qualifies, 2 of 4 does not.
 */
object TransportReliabilityPolicy {
    const val MIN_SAMPLES = 3

    fun needsConfirmation(recent: List<Boolean>): Boolean {
        if (recent.size < MIN_SAMPLES) return false
        val failures = recent.count { !it }
        return failures * 2 > recent.size
    }
}
