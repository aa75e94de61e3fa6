/*
 * Reload requests compare by value, so two match only if every field, including the defaulted
 * ones, is equal.
 */
package com.belvetec.ang.core

data class CoreReloadAdmissionIdentity(
    val physicalNetworkEpoch: Long,
    val selectedGuid: String?,
    val selectedGeneration: Long = 0L,
    val handoverPlan: HandoverFailoverPlan? = null,
    val automatic: Boolean = false,
    val country: String? = null,
    val subscription: String = "",
    val selectionRequestId: String? = null,
)
