/*
 * Caches resolved address lists per host and IP-version preference for a fixed time, keeping at
 * most maxEntries of them. get removes expired entries when it finds them. put moves a rewritten
 * key to the end of the map's insertion order, so the first key is always the one least recently
 * written and is evicted first. Both methods synchronize on the instance.
 */
package com.belvetec.ang.util

import java.util.Locale
import java.util.concurrent.TimeUnit

class SecureDnsAnswerCache(
    private val ttlMillis: Long = DEFAULT_TTL_MS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val nanoTime: () -> Long = System::nanoTime
) {
    private data class Entry(val addresses: List<String>, val expiresAtNanos: Long)

    private val entries = LinkedHashMap<String, Entry>()

    init {
        require(ttlMillis > 0)
        require(maxEntries > 0)
    }

    @Synchronized
    fun get(host: String, ipv6Preferred: Boolean): List<String>? {
        val key = key(host, ipv6Preferred)
        val entry = entries[key] ?: return null
        // Subtracting before comparing keeps the check correct even if nanoTime wraps around; an
        // entry counts as expired exactly at its deadline.
        if (nanoTime() - entry.expiresAtNanos >= 0) {
            entries.remove(key)
            return null
        }
        return entry.addresses
    }

    @Synchronized
    fun put(host: String, ipv6Preferred: Boolean, addresses: List<String>) {
        // Empty answers are never stored, so get keeps returning null for them.
        if (addresses.isEmpty()) return
        val key = key(host, ipv6Preferred)
        // Removing the key first moves it to the end of insertion order; assigning over it would
        // keep its old position.
        entries.remove(key)
        entries[key] = Entry(
            addresses = addresses.toList(),
            expiresAtNanos = nanoTime() + TimeUnit.MILLISECONDS.toNanos(ttlMillis)
        )
        while (entries.size > maxEntries) {
            val oldest = entries.keys.first()
            entries.remove(oldest)
        }
    }

    private fun key(host: String, ipv6Preferred: Boolean): String =
        "${host.lowercase(Locale.ROOT)}|$ipv6Preferred"

    companion object {
        const val DEFAULT_TTL_MS = 2 * 60 * 1000L
        const val DEFAULT_MAX_ENTRIES = 64
    }
}
