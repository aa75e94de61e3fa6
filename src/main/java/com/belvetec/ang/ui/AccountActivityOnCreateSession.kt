/*
 * Reads the stored account session synchronously on the caller's thread.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.account.AccountSessionStore

internal fun loadAccountSessionForCreate() = AccountSessionStore.load()
