/*
 * Models what a real-ping test can emit: progress text, per-server delay results, provisional and
 * final winners, a cache rejection and a finish status. Being sealed, a when over these events can
 * be exhaustive.
 */
package com.belvetec.ang.dto

sealed class RealPingEvent {
    data class Progress(val text: String) : RealPingEvent()
    data class Result(val guid: String, val delayMillis: Long) : RealPingEvent()
    data class ProvisionalWinner(
        val guid: String,
        val delayMillis: Long
    ) : RealPingEvent()

    data object CacheRejected : RealPingEvent()
    /**
     * Only guid is required; every other metric defaults to null, false or an empty list when not
     * supplied.
     */
    data class Winner(
        val guid: String,
        val delayMillis: Long? = null,
        val transferDurationMillis: Long? = null,
        val transferBytes: Int? = null,
        val scoreMillis: Long? = null,
        val cacheValidated: Boolean = false,
        val availabilityOnlyCache: Boolean = false,
        val downloadBytesPerSecond: Long? = null,
        val rankedFallbackGuids: List<String> = emptyList(),
        val provisionalGuid: String? = null,
        val provisionalDownloadBytesPerSecond: Long? = null
    ) : RealPingEvent()
    data class Finish(val status: String) : RealPingEvent()
}
