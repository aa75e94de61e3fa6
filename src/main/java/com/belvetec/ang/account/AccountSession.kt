package com.belvetec.ang.account

/**
 * The signed-in account as the login response gives it. A null or zero expiry means none is set;
 * null traffic counts mean the server sent none.
 */
data class AccountSession(
    val accessToken: String,
    val username: String,
    val status: String?,
    val expireAtEpochSeconds: Long?,
    val trafficUsedBytes: Long?,
    val trafficLimitBytes: Long?,
)
