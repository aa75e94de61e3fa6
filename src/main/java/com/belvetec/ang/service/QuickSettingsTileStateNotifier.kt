/*
 * Asks the system to put the QSTileService tile into listening state so it can redraw; any
 * exception from that request is caught and logged as a warning instead of propagating.
 */
package com.belvetec.ang.service

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import com.belvetec.ang.util.LogUtil

object QuickSettingsTileStateNotifier {
    fun requestRefresh(context: Context) {
        runCatching {
            TileService.requestListeningState(
                context.applicationContext,
                ComponentName(context, QSTileService::class.java),
            )
        }.onFailure { error ->
            LogUtil.w("com.fluffytunnel.android", "Failed to request quick settings tile refresh: ${error.message}")
        }
    }
}
