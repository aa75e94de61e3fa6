/*
 * Keeps per-guid failure deadlines and one switch deadline in caller-supplied milliseconds, which
 * markFailed and markSwitched set, eligible and healthyProbeDelay read, and reset clears.
 */
package com.belvetec.ang.core

/**
 * Cooldown tracker for failover.
 *
 * A failed node remains ineligible for a bounded interval, while a completed
 * switch delays the next healthy probe. Both intervals use caller-supplied time.
 */
class RuntimeFailoverCooldown(
    private val failedNodeCooldownMillis: Long,
    private val switchCooldownMillis: Long
) {
    private val failedUntil = HashMap<String, Long>()
    private var switchedUntil = 0L

    @Synchronized
    fun markFailed(guid: String, nowMillis: Long) {
        if (guid.isBlank()) return
        failedUntil[guid] = nowMillis.deadline(failedNodeCooldownMillis)
    }

    @Synchronized
    fun eligible(candidates: List<String>, nowMillis: Long): List<String> {
        // Expired guids are pruned on each query; a deadline equal to now counts as expired.
        failedUntil.entries.removeAll { it.value <= nowMillis }
        // Guids never marked default to Long.MIN_VALUE, so they always pass.
        return candidates.filter { (failedUntil[it] ?: Long.MIN_VALUE) <= nowMillis }
    }

    @Synchronized
    fun markSwitched(nowMillis: Long) {
        switchedUntil = nowMillis.deadline(switchCooldownMillis)
    }

    @Synchronized
    fun healthyProbeDelay(baseDelayMillis: Long, nowMillis: Long): Long {
        // With switchedUntil 5000, now 3000 and base 1000, the delay is 2000.
        val suppressedFor = (switchedUntil - nowMillis).coerceAtLeast(0L)
        return maxOf(baseDelayMillis, suppressedFor)
    }

    @Synchronized
    fun reset() {
        failedUntil.clear()
        switchedUntil = 0L
    }

    private fun Long.deadline(durationMillis: Long): Long = when {
        durationMillis <= 0L -> this
        // Saturates instead of overflowing, so a huge cooldown yields Long.MAX_VALUE.
        this > Long.MAX_VALUE - durationMillis -> Long.MAX_VALUE
        else -> this + durationMillis
    }
}
