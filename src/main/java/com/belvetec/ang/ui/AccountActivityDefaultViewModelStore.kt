/*
 * Supplies the activity's view-model store as a function, read from the activity on each call.
 */
package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class AccountActivityDefaultViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
