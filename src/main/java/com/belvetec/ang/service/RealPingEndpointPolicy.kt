/*
 * Measures a ping against a primary URL and an optional fallback URL, keeping the first positive
 * probe result and returning -1 when none succeeds.
 */
package com.belvetec.ang.service

internal object RealPingEndpointPolicy {
    /**
     * Blank URLs are dropped and duplicates collapse, so a fallback equal to the trimmed primary
     * is probed once.
     */
    internal fun candidates(primaryUrl: String, fallbackUrl: String?): List<String> =
        listOfNotNull(primaryUrl, fallbackUrl)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()

    fun measure(primaryUrl: String, fallbackUrl: String?, probe: (String) -> Long): Long =
        candidates(primaryUrl, fallbackUrl).firstNotNullOfOrNull { url ->
            probe(url).takeIf { it > 0L }
        } ?: -1L

    /**
     * The tunnel probe reruns every candidate, but only after the native probe fails on all of
     * them.
     */
    fun measureWithTransportFallback(
        primaryUrl: String,
        fallbackUrl: String?,
        nativeProbe: (String) -> Long,
        tunnelProbe: (String) -> Long,
    ): Long = measure(primaryUrl, fallbackUrl, nativeProbe)
        .takeIf { it > 0L }
        ?: measure(primaryUrl, fallbackUrl, tunnelProbe)
}
