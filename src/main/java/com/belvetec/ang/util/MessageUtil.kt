package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_START_FAILURE
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_START_SUCCESS
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_STOP_SUCCESS
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.service.QuickSettingsTileStateNotifier
import com.belvetec.ang.service.VpnLauncherShortcutPublisher
import com.belvetec.ang.service.vpnLauncherShortcutActiveForStateMessage
import java.io.Serializable

/**
 * Only start success, start failure and stop success request a tile refresh; every other key
 * returns false.
 */
fun shouldRequestQuickSettingsTileRefresh(messageKey: Int): Boolean {
    return messageKey == MSG_STATE_START_SUCCESS ||
        messageKey == MSG_STATE_START_FAILURE ||
        messageKey == MSG_STATE_STOP_SUCCESS
}

/**
 * Messages between the processes: to the screens by a broadcast kept inside the app, to the test
 * service by a start command.
 */
object MessageUtil {
    const val ACTION_UI = "com.fluffytunnel.android.action.activity"
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"
    const val EXTRA_AUTO_SELECTION_REQUEST_ID = "fluffy_auto_selection_request_id"

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        sendUi(ctx, Intent(ACTION_UI).putExtra(EXTRA_KEY, what).putExtra(EXTRA_CONTENT, content))
        if (shouldRequestQuickSettingsTileRefresh(what)) QuickSettingsTileStateNotifier.requestRefresh(ctx)
        // The launcher shortcut follows the state messages too, also when no screen is open.
        vpnLauncherShortcutActiveForStateMessage(what)?.let { VpnLauncherShortcutPublisher.schedule(ctx, it) }
    }

    /** Tagged with the request it belongs to, so a screen can drop messages of an older request. */
    fun sendAutoSelectionUi(ctx: Context, what: Int, content: String, requestId: String) {
        sendUi(
            ctx,
            Intent(ACTION_UI)
                .putExtra(EXTRA_KEY, what)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_AUTO_SELECTION_REQUEST_ID, requestId)
        )
    }

    /** Starts CoreTestService with the message; false when Android refuses the start. */
    fun sendMsg2TestService(ctx: Context, msg: TestServiceMessage): Boolean = runCatching {
        val intent = Intent(ctx, CoreTestService::class.java).putExtra(EXTRA_CONTENT, msg)
        ctx.startService(intent) != null
    }.onFailure {
        LogUtil.w("com.fluffytunnel.android", "Failed to start the test service", it)
    }.getOrDefault(false)

    private fun sendUi(ctx: Context, intent: Intent) {
        runCatching {
            ctx.sendBroadcast(intent.setPackage(ctx.packageName))
        }.onFailure {
            LogUtil.w("com.fluffytunnel.android", "Failed to send a UI message", it)
        }
    }
}
