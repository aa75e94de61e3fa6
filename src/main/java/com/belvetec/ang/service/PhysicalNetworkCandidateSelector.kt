/*
 * Keeps the networks seen as available and a map of their candidate details. After each snapshot,
 * capability change or loss it recomputes the selection, and it reports a SelectionChange only
 * when the selected network differs. A network must first be marked available, by onAvailable or a
 * snapshot, before its candidate is recorded. It holds no lock.
 */
package com.belvetec.ang.service

/**
 * Selects the best available physical network, ranked by not suspended, validated and
 * then transport type. On a rank tie the current selection, or else the earliest
 * candidate, is kept.
 */
internal class PhysicalNetworkCandidateSelector<T : Any> {
    data class Candidate<T : Any>(
        val network: T,
        val type: NetworkMonitor.PhysicalNetworkType,
        val validated: Boolean,
        val notSuspended: Boolean,
    )

    data class SelectionChange<T : Any>(
        val previous: Candidate<T>?,
        val current: Candidate<T>?,
    )

    private val available = LinkedHashSet<T>()
    private val candidates = LinkedHashMap<T, Candidate<T>>()
    private var selected: Candidate<T>? = null

    fun replaceSnapshot(snapshot: Collection<Candidate<T>>): SelectionChange<T>? {
        available.clear()
        candidates.clear()
        snapshot.forEach { candidate ->
            available += candidate.network
            candidates[candidate.network] = candidate
        }
        return reconcile()
    }

    fun onAvailable(network: T) {
        available += network
    }

    fun onCapabilitiesChanged(
        network: T,
        candidate: Candidate<T>?,
    ): SelectionChange<T>? {
        // Capabilities for a network not marked available are dropped, so a callback arriving
        // after onLost cannot bring that network back.
        if (network !in available) return null
        if (candidate != null) {
            require(candidate.network == network)
            candidates[network] = candidate
        } else {
            candidates.remove(network)
        }
        return reconcile()
    }

    fun onLost(network: T): SelectionChange<T>? {
        available.remove(network)
        candidates.remove(network)
        return reconcile()
    }

    fun current(): Candidate<T>? = selected

    fun clear() {
        available.clear()
        candidates.clear()
        selected = null
    }

    private fun reconcile(): SelectionChange<T>? {
        val previous = selected
        // Keep the current selection on a rank tie.
        var best = previous?.let { candidates[it.network] }
        // Iteration follows insertion order and only a strictly better rank replaces best, so the
        // earliest of equal candidates wins.
        candidates.values.forEach { candidate ->
            if (best == null || isStrictlyBetter(candidate, best!!)) {
                best = candidate
            }
        }
        selected = best
        // Only networks are compared, so a capability change on the selected network updates
        // selected without a report.
        return if (previous?.network != best?.network) SelectionChange(previous, best) else null
    }

    private fun isStrictlyBetter(
        candidate: Candidate<T>,
        incumbent: Candidate<T>,
    ): Boolean {
        val candidateRank = rank(candidate)
        val incumbentRank = rank(incumbent)
        for (i in candidateRank.indices) {
            // The first differing field decides. Example: a suspended Ethernet ranks [0,1,4] and
            // loses to an unvalidated cellular network at [1,0,2].
            if (candidateRank[i] != incumbentRank[i]) return candidateRank[i] > incumbentRank[i]
        }
        return false
    }

    private fun rank(candidate: Candidate<T>): IntArray = intArrayOf(
        if (candidate.notSuspended) 1 else 0,
        if (candidate.validated) 1 else 0,
        when (candidate.type) {
            NetworkMonitor.PhysicalNetworkType.ETHERNET -> 4
            NetworkMonitor.PhysicalNetworkType.WIFI -> 3
            NetworkMonitor.PhysicalNetworkType.CELLULAR -> 2
            NetworkMonitor.PhysicalNetworkType.OTHER -> 1
        },
    )
}
