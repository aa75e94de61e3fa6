/*
 * Holds everything the account billing screen shows: the loaded catalog, the user's plan,
 * subscription-type and payment-method choices, loading and checkout flags, the resulting order, a
 * notice and a payment URL.
 */
package com.belvetec.ang.viewmodel

import com.belvetec.ang.account.BillingCatalog
import com.belvetec.ang.account.BillingOrder

/**
 * Every field has a default, so AccountBillingUiState() describes a screen where nothing has
 * loaded or been chosen yet.
 */
data class AccountBillingUiState(
    val catalog: BillingCatalog? = null,
    val selectedPlanId: Int? = null,
    val selectedSubscriptionType: String? = null,
    val selectedPaymentMethod: String? = null,
    val catalogLoading: Boolean = false,
    val checkoutSubmitting: Boolean = false,
    val order: BillingOrder? = null,
    val localSubscriptionSyncing: Boolean = false,
    val notice: BillingUiNotice = BillingUiNotice.NONE,
    val paymentUrlToOpen: String? = null,
    val subscriptionChangedGeneration: Long = 0
)
