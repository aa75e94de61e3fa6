/*
 * Reads the stored account session on whatever thread calls it.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.account.AccountSessionStore

internal fun loadAccountSessionOnCreate() = AccountSessionStore.load()
