/*
 * Returns the stored account session, read synchronously on the calling thread.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.account.AccountSessionStore

internal fun loadCurrentAccountSession() = AccountSessionStore.load()
