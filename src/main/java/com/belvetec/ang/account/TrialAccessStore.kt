/*
 * Persists anonymous trial traffic metadata in MMKV settings under three keys and reads it back.
 * Negative values mark absence: a null expiry is stored as -1, and load returns null when either
 * byte count is negative or unset.
 */
package com.belvetec.ang.account

import com.belvetec.ang.handler.MmkvManager

internal object TrialAccessStore {
    private const val MISSING = -1L
    private const val USED_BYTES_KEY = "anonymous_trial_used_bytes_v1"
    private const val LIMIT_BYTES_KEY = "anonymous_trial_limit_bytes_v1"
    private const val EXPIRES_AT_KEY = "anonymous_trial_expires_at_v1"

    @Synchronized
    fun save(metadata: AccountTrafficMetadata) {
        // Rejects negative counts, since load would read them back as missing.
        require(metadata.usedBytes >= 0)
        require(metadata.limitBytes >= 0)
        MmkvManager.encodeSettings(USED_BYTES_KEY, metadata.usedBytes)
        MmkvManager.encodeSettings(LIMIT_BYTES_KEY, metadata.limitBytes)
        MmkvManager.encodeSettings(EXPIRES_AT_KEY, metadata.expireAtEpochSeconds ?: MISSING)
    }

    @Synchronized
    fun load(): AccountTrafficMetadata? {
        val usedBytes = MmkvManager.decodeSettingsLong(USED_BYTES_KEY, MISSING)
        val limitBytes = MmkvManager.decodeSettingsLong(LIMIT_BYTES_KEY, MISSING)
        if (usedBytes < 0 || limitBytes < 0) return null

        // A negative or missing expiry reads back as null.
        val expireAt =
            MmkvManager
                .decodeSettingsLong(EXPIRES_AT_KEY, MISSING)
                .takeIf { it >= 0 }
        return AccountTrafficMetadata(
            usedBytes = usedBytes,
            limitBytes = limitBytes,
            expireAtEpochSeconds = expireAt,
        )
    }
}
