package com.belvetec.ang.service

import com.belvetec.ang.handler.MmkvManager

/**
 * Persistence for [SpeedHistory] — one MMKV string setting per [scope]. Everything here is
 * lenient: a corrupt or missing entry degrades to an empty history, never a crash.
 */
object SpeedHistoryStore {

    private const val KEY_PREFIX = "pref_auto_speed_history_"
    private val lock = Any()

    /**
     * JVM monitors are reentrant, so record can call this while it already holds lock.
     */
    fun load(scope: String?): SpeedHistory = synchronized(lock) {
        if (scope.isNullOrBlank()) return SpeedHistory()
        val stored = runCatching { MmkvManager.decodeSettingsString(KEY_PREFIX + scope) }.getOrNull()
        SpeedHistory.parse(stored)
    }

    /** Record one measured download speed (see [SpeedHistory.record]).
     *  No-op for a null/blank [scope]. */
    fun record(
        scope: String?,
        guid: String,
        bytesPerSecond: Long,
        atEpochMillis: Long = System.currentTimeMillis()
    ) {
        if (scope.isNullOrBlank()) return
        synchronized(lock) {
            // Load, record and write stay under one lock so concurrent records don't overwrite
            // each other's samples.
            val history = load(scope)
            history.record(guid, bytesPerSecond, atEpochMillis)
            // A failed write is dropped, and the new sample is lost.
            runCatching { MmkvManager.encodeSettings(KEY_PREFIX + scope, history.serialize()) }
        }
    }
}
