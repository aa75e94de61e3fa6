/*
 * Saves the session carried by a registration result through the session store.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.account.AccountRegistrationResult
import com.belvetec.ang.account.AccountSessionStore

internal suspend fun saveRegistrationSession(
    result: AccountRegistrationResult
) {
    AccountSessionStore.save(result.session)
}
