/*
 * On boot completion, claims a boot connection attempt for the current VPN boot epoch. If the
 * claim succeeds, asks Android to start CoreVpnService in the foreground with a connect-on-boot
 * action that carries the claimed boot count.
 */
package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.service.VpnBootEpoch
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.RecoveryJournal

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        // A null claim ends handling here, so no start intent is sent for this boot.
        val bootCount = MmkvManager.claimBootConnectionAttempt(VpnBootEpoch.read(context)) ?: return

        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CoreVpnService::class.java)
                    .setAction("com.fluffytunnel.android.action.CONNECT_ON_BOOT")
                    .putExtra("fluffy_boot_count", bootCount)
            )
            LogUtil.i("com.fluffytunnel.android", "Boot VPN foreground start requested")
        } catch (exception: Exception) {
            LogUtil.w("com.fluffytunnel.android", "Boot VPN foreground start rejected by Android")
            RecoveryJournal.record(
                RecoveryJournal.Event.RETRY_SKIPPED,
                RecoveryJournal.Reason.CORE_START_FAILED
            )
        }
    }
}
