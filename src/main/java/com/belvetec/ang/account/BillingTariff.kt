/*
 * Value holder for a tariff's display text, device and traffic limits, and price.
 */
package com.belvetec.ang.account

data class BillingTariff(
    val code: String,
    val label: String,
    val emoji: String,
    val description: String,
    val deviceLimit: Int,
    val trafficLimitGb: Long,
    val priceRub: Long
)
