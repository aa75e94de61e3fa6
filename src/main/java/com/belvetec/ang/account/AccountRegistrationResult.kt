/*
 * Carries a registration outcome: the new session, the generated credentials, and whether email
 * verification and a trial were triggered.
 */
package com.belvetec.ang.account

internal data class AccountRegistrationResult(
    val session: AccountSession,
    val generatedLogin: String,
    val generatedPassword: String,
    val emailVerificationSent: Boolean,
    val trialActivated: Boolean,
    val trialDays: Int?,
)
