/*
 * Keeps, for each scope and guid pair, the most recent success or failure outcomes in arrival
 * order, at most capacity of them, with all methods synchronized on the instance and shared as a
 * process-wide instance.
 */
package com.belvetec.ang.service

import kotlin.collections.ArrayDeque

class TransportReliabilityHistory(
    private val capacity: Int = DEFAULT_CAPACITY
) {
    private val outcomes = HashMap<String, ArrayDeque<Boolean>>()

    init {
        require(capacity > 0)
    }

    @Synchronized
    fun record(scope: String?, guid: String, success: Boolean) {
        // Blank scopes or guids are never stored, so recent for them returns an empty list.
        if (scope.isNullOrBlank() || guid.isBlank()) return
        val bucket = outcomes.getOrPut(key(scope, guid)) { ArrayDeque(capacity) }
        // With the default capacity of 8, the ninth outcome evicts the oldest.
        if (bucket.size == capacity) bucket.removeFirst()
        bucket.addLast(success)
    }

    @Synchronized
    fun recent(scope: String?, guid: String): List<Boolean> {
        if (scope.isNullOrBlank()) return emptyList()
        return outcomes[key(scope, guid)]?.toList().orEmpty()
    }

    @Synchronized
    fun clear() {
        outcomes.clear()
    }

    private fun key(scope: String, guid: String) = "$scope|$guid"

    companion object {
        const val DEFAULT_CAPACITY = 8
        val shared = TransportReliabilityHistory()
    }
}
