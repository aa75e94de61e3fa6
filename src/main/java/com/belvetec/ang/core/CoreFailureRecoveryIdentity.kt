/*
 * Groups four values into one data class, whose equality compares all four fields, including the
 * nullable guid.
 */
package com.belvetec.ang.core

internal data class CoreFailureRecoveryIdentity(
    val serviceToken: Long,
    val lifecycleGeneration: Long,
    val physicalNetworkEpoch: Long,
    val selectedGuid: String?
)
