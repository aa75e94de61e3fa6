/*
 * Keeps per-server delay results in a cache that expires after a time-to-live, and decides which
 * servers still need a fresh measurement. A round begins with begin or refresh, which fill the
 * active set with the servers to measure. record and finish move those servers from the active set
 * into the cache, while cancel drops the round without caching anything. snapshot reads both the
 * active set and the cache to report each server's state, and isActive is true while any server is
 * still pending.
 */
package com.belvetec.ang.ui.location

class LocationPingSession(
    private val cacheTtlMillis: Long = DEFAULT_CACHE_TTL_MILLIS
) {
    enum class Status {
        MEASURING,
        AVAILABLE,
        UNAVAILABLE
    }

    data class State(
        val status: Status,
        val delayMillis: Long? = null
    )

    data class Plan(
        val states: Map<String, State>,
        val guidsToMeasure: List<String>
    )

    private data class CachedResult(
        val delayMillis: Long?,
        val measuredAtMillis: Long
    )

    private val cache = mutableMapOf<String, CachedResult>()
    private val activeGuids = mutableSetOf<String>()

    val isActive: Boolean
        get() = activeGuids.isNotEmpty()

    fun begin(serverGuids: List<String>, nowMillis: Long): Plan {
        val uniqueGuids = serverGuids.distinct()
        // A new round is only started when no measurement is in progress.
        val startedNewTask = activeGuids.isEmpty()
        if (startedNewTask) {
            // Only servers without a fresh cached result are queued; with a 60000 ms TTL, a result
            // measured at 1000 is still fresh at 61000 but stale at 61001.
            activeGuids += uniqueGuids.filterNot { isFresh(cache[it], nowMillis) }
        }
        return Plan(
            states = snapshot(uniqueGuids, nowMillis),
            guidsToMeasure = if (startedNewTask) activeGuids.toList() else emptyList()
        )
    }

    fun refresh(serverGuids: List<String>, nowMillis: Long): Plan {
        activeGuids.clear()
        // Dropping the cache entries puts every listed server back into the new round.
        serverGuids.distinct().forEach { cache.remove(it) }
        return begin(serverGuids, nowMillis)
    }

    fun record(serverGuid: String, delayMillis: Long, nowMillis: Long): State? {
        // A late or duplicate result, or one arriving after cancel or finish, is ignored and gives
        // null.
        if (!activeGuids.remove(serverGuid)) {
            return null
        }
        // Non-positive delays mean the server could not be reached.
        val normalizedDelay = delayMillis.takeIf { it > 0L }
        cache[serverGuid] = CachedResult(normalizedDelay, nowMillis)
        return normalizedDelay?.let { State(Status.AVAILABLE, it) } ?: State(Status.UNAVAILABLE)
    }

    fun finish(nowMillis: Long): Set<String> {
        val unfinishedGuids = activeGuids.toSet()
        // Servers that never reported are cached as unavailable, so they are not measured again
        // until the TTL expires.
        unfinishedGuids.forEach { guid ->
            cache[guid] = CachedResult(null, nowMillis)
        }
        activeGuids.clear()
        return unfinishedGuids
    }

    fun cancel() {
        activeGuids.clear()
    }

    fun snapshot(serverGuids: List<String>, nowMillis: Long): Map<String, State> {
        return serverGuids.distinct().associateWith { guid ->
            when {
                guid in activeGuids -> State(Status.MEASURING)
                isFresh(cache[guid], nowMillis) -> cache.getValue(guid).toState()
                else -> State(Status.MEASURING)
            }
        }
    }

    private fun isFresh(result: CachedResult?, nowMillis: Long): Boolean {
        return result != null &&
            nowMillis >= result.measuredAtMillis &&
            nowMillis - result.measuredAtMillis <= cacheTtlMillis
    }

    private fun CachedResult.toState(): State {
        return delayMillis?.let { State(Status.AVAILABLE, it) } ?: State(Status.UNAVAILABLE)
    }

    companion object {
        const val DEFAULT_CACHE_TTL_MILLIS = 60_000L
    }
}
