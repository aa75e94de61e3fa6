/*
 * Logs an account in from the activity. The API session is saved off the main thread and rendered,
 * then the managed subscription is refreshed and its outcome shown. API errors become a status
 * message.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountApiException
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.dto.SubscriptionUpdateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("TooGenericExceptionCaught")
internal suspend fun AccountActivity.runLogin(
    login: String,
    password: String
) {
    try {
        val session = AccountApiClient.login(login, password)
        // A failed save becomes a flag, so it shows its own storage message instead of reaching
        // the AccountApiException handler; the early return still runs the finally block.
        val saved = try {
            withContext(Dispatchers.IO) {
                AccountSessionStore.save(session)
            }
            true
        } catch (e: Exception) {
            false
        }
        if (!saved) {
            binding.tvAccountStatus.setText(R.string.account_storage_error)
            return
        }
        renderSession(session)

        val importResult = try {
            withContext(Dispatchers.IO) {
                updateManagedSubscription()
            }
        } catch (e: Exception) {
            // The subscription could not be refreshed; report a single unfinished subscription.
            SubscriptionUpdateResult(totalSubscriptions = 1)
        }
        renderSynchronizationResult(importResult)
        markSubscriptionChanged(importResult)
    } catch (e: AccountApiException) {
        binding.tvAccountStatus.setText(accountErrorMessage(e))
    } finally {
        // This runs on every exit. The sync button is passed only when a session is current.
        setBusy(false, if (currentAccountSession != null) binding.btnAccountSync else null)
    }
}
