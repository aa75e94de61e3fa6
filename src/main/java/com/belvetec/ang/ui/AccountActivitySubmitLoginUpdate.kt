/*
 * Returns the result of updating the activity's managed subscription.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.SubscriptionUpdateResult

internal suspend fun AccountActivity.submitLoginUpdateResult(): SubscriptionUpdateResult = updateManagedSubscription()
