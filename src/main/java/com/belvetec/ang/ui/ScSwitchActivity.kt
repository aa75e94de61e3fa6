package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.QuickSettingsConnectionCoordinator
import com.belvetec.ang.service.QuickSettingsConnectionResult
import com.belvetec.ang.service.VpnToggleAction
import com.belvetec.ang.service.resolveVpnToggleAction

/**
 * The launcher shortcut's target: toggles the VPN without showing a screen. Only the consent the
 * system still needs opens the main screen, where the power button asks for it.
 */
class ScSwitchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moveTaskToBack(true)
        when (resolveVpnToggleAction(CoreServiceManager.isRunning(), MmkvManager.isAutoSelectionInProgress())) {
            VpnToggleAction.STOP_VPN -> CoreServiceManager.stopVService(this)
            VpnToggleAction.CANCEL_AUTOMATIC_SELECTION -> QuickSettingsConnectionCoordinator.cancelAutomaticSelection(this)
            VpnToggleAction.START_VPN -> {
                if (QuickSettingsConnectionCoordinator.connect(this) is QuickSettingsConnectionResult.VpnPermissionRequired) {
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        finish()
    }
}
