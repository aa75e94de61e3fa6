/*
 * Persists a session from a submitted login into the session store.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.account.AccountSession
import com.belvetec.ang.account.AccountSessionStore

internal fun saveSubmittedSession(session: AccountSession) {
    AccountSessionStore.save(session)
}
