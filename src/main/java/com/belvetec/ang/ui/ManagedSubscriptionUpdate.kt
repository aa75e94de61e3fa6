/*
 * Delegates a suspending run() to the activity's updateManagedSubscription and returns its result
 * unchanged.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.SubscriptionUpdateResult

private class ManagedSubscriptionUpdate(private val activity: AccountActivity) {
    suspend fun run(): SubscriptionUpdateResult =
        activity.updateManagedSubscription()
}
