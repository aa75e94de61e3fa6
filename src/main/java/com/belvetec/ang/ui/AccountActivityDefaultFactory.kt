/*
 * Supplies the activity's default view-model factory as a function, reading it from the activity
 * on each call.
 */
package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class AccountActivityDefaultFactory(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
