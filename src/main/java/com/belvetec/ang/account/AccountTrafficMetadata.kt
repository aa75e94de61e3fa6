/*
 * Holds used and limit byte counts, with an optional expiry in epoch seconds.
 */
package com.belvetec.ang.account

internal data class AccountTrafficMetadata(
    val usedBytes: Long,
    val limitBytes: Long,
    val expireAtEpochSeconds: Long? = null,
)
