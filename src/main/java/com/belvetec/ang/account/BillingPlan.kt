/*
 * Describes a purchasable plan with its duration in days and its tariffs.
 */
package com.belvetec.ang.account

data class BillingPlan(
    val id: Int,
    val name: String,
    val durationDays: Int,
    val tariffs: List<BillingTariff>
)
