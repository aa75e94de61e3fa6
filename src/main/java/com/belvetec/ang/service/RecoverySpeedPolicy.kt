/*
 * Ranks and checks recovery candidates from speed history at the caller's current time.
 */
package com.belvetec.ang.service

/**
 * Pure candidate policy for live fast recovery.
 */
internal object RecoverySpeedPolicy {
    fun fastReliable(
        candidates: Collection<String>,
        history: SpeedHistory,
        nowEpochMillis: Long,
        unreliable: (String) -> Boolean
    ): List<String> {
        val fast = history.fast(candidates, nowEpochMillis)
        // Duplicates are dropped; unscored nodes rank as score 0, and the stable sort keeps input
        // order among ties.
        return candidates.distinct()
            .filter { it in fast && !unreliable(it) }
            .sortedByDescending { history.score(it, nowEpochMillis) ?: 0L }
    }

    /**
     * True when the node has no score yet, or it counts as fast among all profiles in the history.
     */
    fun previousWorkingQualifies(
        guid: String,
        history: SpeedHistory,
        nowEpochMillis: Long
    ): Boolean = history.score(guid, nowEpochMillis) == null ||
        guid in history.fast(history.profiles(), nowEpochMillis)
}
