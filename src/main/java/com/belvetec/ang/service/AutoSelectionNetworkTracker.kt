package com.belvetec.ang.service

/**
 * Tracks one automatic-selection session across network changes. Every start or invalidation
 * advances the generation so that callers can recognise results from an older session.
 */
internal class AutoSelectionNetworkTracker {
    var activeKey: AutoSelectionNetworkKey? = null
        private set
    var generation: Long = 0
        private set

    fun start(key: AutoSelectionNetworkKey): Long {
        generation += 1
        activeKey = key
        return generation
    }

    fun invalidate(): Long {
        generation += 1
        activeKey = null
        return generation
    }

    /**
     * A generation captured before any later start or invalidate no longer matches, so its result
     * is stale.
     */
    fun isCurrent(candidateGeneration: Long): Boolean = candidateGeneration == generation

    /**
     * With no active session nothing counts as changed. A null current key always differs from an
     * active one.
     */
    fun networkChanged(currentKey: AutoSelectionNetworkKey?): Boolean {
        val active = activeKey ?: return false
        return active != currentKey
    }
}
