package com.belvetec.ang.ui

import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.dto.SubscriptionUpdateResult

// Revokes the stored session remotely, then always clears it locally before refreshing the subscription.
internal suspend fun AccountActivity.logoutResult(): SubscriptionUpdateResult {
    try {
        // A failing load counts as no session, so revoke is skipped.
        runCatching { AccountSessionStore.load() }.getOrNull()?.let { session ->
            AccountApiClient.revokeSession(session.accessToken)
        }
    } finally {
        AccountSessionStore.clear()
    }
    // Skipped when revoke throws; clear has still run.
    return updateManagedSubscription()
}
