/*
 * Registration reuses the activity's managed-subscription update and returns its result unchanged.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.SubscriptionUpdateResult

internal suspend fun AccountActivity.updateSubscriptionForRegistration(): SubscriptionUpdateResult {
    return updateManagedSubscription()
}
