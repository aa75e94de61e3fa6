package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.core.CoreServiceManager

/**
 * Receives the service-action broadcast in the VPN service's process: the notification's Stop (4)
 * and Restart (5), which carry the session token of the notification, and the screens' state query
 * (1), stop, restart and selection cancel (71).
 */
class ServiceActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != CoreServiceManager.ACTION_SERVICE) return
        CoreServiceManager.handleServiceCommand(context, intent)
    }
}
