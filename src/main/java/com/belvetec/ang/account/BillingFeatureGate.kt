/*
 * Billing is enabled only for the distribution named Website, matched case-insensitively.
 */
package com.belvetec.ang.account

object BillingFeatureGate {
    fun isEnabled(distribution: String): Boolean = distribution.equals("Website", ignoreCase = true)
}
