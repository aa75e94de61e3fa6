/*
 * Registers an email through the account API, shows the generated credentials, saves the session
 * on the IO dispatcher, then synchronizes the managed subscription and reports the outcome in the
 * account status line. Each stage fails in its own way, and busy state is cleared on every exit.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountApiException
import com.belvetec.ang.dto.SubscriptionUpdateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegistrationSubmission(
    private val activity: AccountActivity,
    private val email: String,
    private val requestId: String
) {
    suspend fun submit() {
        try {
            val result = AccountApiClient.register(email, requestId)
            activity.showGeneratedCredentials(result)
            // A save failure is caught here, so the credentials already shown stay on screen.
            val storedLocally = try {
                withContext(Dispatchers.IO) {
                    saveRegistrationSession(result)
                }
                true
            } catch (exception: Exception) {
                false
            }
            // Pending email, request id and registration mode are left set on this path.
            if (!storedLocally) {
                activity.renderSession(result.session)
                activity.binding.tvAccountStatus.setText(R.string.account_storage_error_after_registration)
                return
            }
            activity.pendingRegistrationEmail = null
            activity.pendingRegistrationRequestId = null
            activity.registrationMode = false
            activity.renderSession(result.session)
            val synchronizationResult = try {
                withContext(Dispatchers.IO) {
                    activity.updateManagedSubscription()
                }
            } catch (exception: Exception) {
                // A thrown sync error becomes a result with one failure, so rendering and status
                // still run.
                SubscriptionUpdateResult(failureCount = 1)
            }
            activity.renderSynchronizationResult(synchronizationResult)
            activity.binding.tvAccountStatus.setText(
                when {
                    synchronizationResult.successCount <= 0 ->
                        R.string.account_registration_sync_failed

                    result.emailVerificationSent ->
                        R.string.account_registration_complete_email_sent

                    else -> R.string.account_registration_complete
                }
            )
            activity.markSubscriptionChanged(synchronizationResult)
        } catch (exception: AccountApiException) {
            activity.binding.tvAccountStatus.setText(activity.registrationErrorMessage(exception))
        } finally {
            activity.setBusy(false)
        }
    }
}
