/*
 * Parsed billing offer: payments switch, currency code, plans, payment methods and an optional
 * current subscription.
 */
package com.belvetec.ang.account

data class BillingCatalog(
    val paymentsEnabled: Boolean,
    val currency: String,
    val plans: List<BillingPlan>,
    val paymentMethods: List<BillingPaymentMethod>,
    val currentSubscription: BillingCurrentSubscription? = null,
)
