package com.belvetec.ang.service

/**
 * Keeps reserve-tier nodes (5G / AnyCast / last-resort) out of the regular
 * survey and switch paths while a reserve node is already running.
 */
internal object ReserveRecheckPolicy {
    /** Prefix of the switch-rate-limit key used for the reserve cycle. */
    const val RATE_KEY_PREFIX = "reserve-"
    /**
     * Caps how many primary nodes are tried for one winner while on reserve.
     */
    const val MAX_PRIMARY_ATTEMPTS = 3

    /**
     * The prefix keeps the reserve cycle's rate limit separate from the plain network key's.
     */
    fun rateKey(networkKey: String): String = RATE_KEY_PREFIX + networkKey

    /**
     * Candidates for surveying on a regular check. While running on a reserve
     * node only primary-tier candidates are returned; otherwise all of them.
     */
    fun surveyCandidates(
        candidates: List<String>,
        runningOnReserve: Boolean,
        isReserve: (String) -> Boolean
    ): List<String> {
        // Off reserve the list is returned unchanged, reserve nodes included.
        if (!runningOnReserve) return candidates
        return candidates.filterNot(isReserve)
    }

    /**
     * Ordered attempts for applying one survey winner: just the winner when
     * not on reserve, otherwise up to [MAX_PRIMARY_ATTEMPTS] distinct
     * primary-tier nodes, winner first, then the ranked fallbacks.
     */
    fun switchAttempts(
        winner: String,
        rankedFallbacks: List<String>,
        runningOnReserve: Boolean,
        isReserve: (String) -> Boolean
    ): List<String> {
        if (!runningOnReserve) return listOf(winner)
        // The winner is deduplicated first, then filtered, so a reserve winner is dropped and a
        // fallback leads; the result may be empty.
        val eligible = (listOf(winner) + rankedFallbacks).distinct().filterNot(isReserve)
        return eligible.take(MAX_PRIMARY_ATTEMPTS)
    }

    /**
     * Single predicate for whether the reserve cycle may continue; every
     * condition must hold.
     */
    fun continueCycle(
        runningOnReserve: Boolean,
        vpnActive: Boolean,
        automatic: Boolean,
        sameNetwork: Boolean,
        sameNode: Boolean,
        scopeCurrent: Boolean
    ): Boolean {
        // Any single false condition ends the cycle.
        return runningOnReserve && vpnActive && automatic && sameNetwork && sameNode && scopeCurrent
    }
}
