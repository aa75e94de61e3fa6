/*
 * Reads the stored session on the IO dispatcher, then renders it and marks the subscription
 * changed back in the caller's context.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.belvetec.ang.account.AccountSessionStore

internal suspend fun AccountActivity.loadAndRenderSession() {
    val session = withContext(Dispatchers.IO) { AccountSessionStore.load() }
    renderSession(session)
    markSubscriptionChanged()
}
