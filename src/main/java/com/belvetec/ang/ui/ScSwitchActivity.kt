/*
 * Sends its task to the back, toggles the connection through QuickSettingsConnectionCoordinator,
 * opens MainActivity in a new task only when toggle returns true, then finishes.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belvetec.ang.service.QuickSettingsConnectionCoordinator

/**
 * The launcher shortcut's target: toggles the VPN without showing a screen. Only the consent the
 * system still needs opens the main screen, where the power button asks for it.
 */
class ScSwitchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moveTaskToBack(true)
        if (QuickSettingsConnectionCoordinator.toggle(this)) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }
}
