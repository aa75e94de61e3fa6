/*
 * Turns a semicolon-separated key=value header into AccountTrafficMetadata by summing upload and
 * download into used bytes. A malformed, negative or missing required value yields null rather
 * than an exception.
 */
package com.belvetec.ang.account

internal object AccountTrafficMetadataParser {
    fun parseSubscriptionUserInfo(rawHeader: String?): AccountTrafficMetadata? {
        if (rawHeader.isNullOrBlank()) return null
        val values = rawHeader
            .split(';')
            .mapNotNull { part ->
                val separator = part.indexOf('=')
                // Parts with no '=' or an empty key are dropped. Keys are lowercased, and toMap
                // keeps the last value of a repeated key.
                if (separator <= 0) return@mapNotNull null
                val key = part.substring(0, separator).trim().lowercase()
                val value = part.substring(separator + 1).trim()
                key to value
            }
            .toMap()

        val upload = values["upload"]?.toLongOrNull()
        val download = values["download"]?.toLongOrNull()
        // A single missing counter counts as zero, so "upload=5; total=10" gives used 5 and limit
        // 10; with both missing there is no data.
        if (upload == null && download == null) return null
        val uploadValue = upload ?: 0L
        val downloadValue = download ?: 0L
        val limitBytes = values["total"]?.toLongOrNull()
            ?: return null
        if (uploadValue < 0L || downloadValue < 0L || limitBytes < 0L) return null
        // Overflowing sums are treated as unparseable
        val usedBytes = runCatching { Math.addExact(uploadValue, downloadValue) }.getOrNull() ?: return null
        val expireAtEpochSeconds = values["expire"]?.toLongOrNull()
            ?.takeIf { it >= 0L }
        return AccountTrafficMetadata(
            usedBytes = usedBytes,
            limitBytes = limitBytes,
            expireAtEpochSeconds = expireAtEpochSeconds,
        )
    }
}
