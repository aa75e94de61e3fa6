/*
 * Refreshes the managed subscription in a single blocking call. It reads the stored managed
 * subscription record and passes it to the shared subscription updater, then returns that
 * updater's success and failure counts unchanged.
 */
package com.belvetec.ang.account

import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager

/**
 * Fetches the app's managed subscription again, with the account's bearer token when one is signed
 * in (AngConfigManager picks the endpoints and the credentials). Blocking.
 */
object AccountSubscriptionSynchronizer {
    fun updateManagedSubscription(): SubscriptionUpdateResult {
        // A missing record is reported as one failure rather than as an exception, so callers
        // always get the same result type.
        val subscription = MmkvManager.decodeSubscription(SettingsManager.MANAGED_SUBSCRIPTION_ID)
            ?: return SubscriptionUpdateResult(failureCount = 1)
        return AngConfigManager.updateConfigViaSub(
            SubscriptionCache(SettingsManager.MANAGED_SUBSCRIPTION_ID, subscription)
        )
    }
}
