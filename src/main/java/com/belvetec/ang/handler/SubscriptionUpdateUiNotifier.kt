/*
 * Sends the UI a subscription-update message carrying the config count, but only when the result
 * reports at least one config.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.util.MessageUtil

internal object SubscriptionUpdateUiNotifier {
    fun notifyIfChanged(context: Context, result: SubscriptionUpdateResult) {
        if (!shouldNotifySubscriptionUi(result)) return
        // 8: subscription update result message code for the UI
        MessageUtil.sendMsg2UI(context, 8, result.configCount)
    }
}

/**
 * A count of zero or less suppresses the message.
 */
fun shouldNotifySubscriptionUi(result: SubscriptionUpdateResult): Boolean = result.configCount > 0
