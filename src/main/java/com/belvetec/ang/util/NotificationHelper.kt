package com.belvetec.ang.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.belvetec.ang.R
import com.belvetec.ang.enums.NotificationChannelType
import java.util.concurrent.ConcurrentHashMap

/** The notifications of the test service and of subscription updates (the VPN has its own). */
object NotificationHelper {
    private val titles = ConcurrentHashMap<NotificationChannelType, String>()

    fun startForeground(service: Service, channel: NotificationChannelType, title: String, content: String) {
        titles[channel] = title
        service.startForeground(channel.notificationId, build(service, channel, title, content))
    }

    fun stopForeground(service: Service) {
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /** Replaces the text of the channel's notification, keeping its title. */
    fun updateNotification(channel: NotificationChannelType, context: Context, content: String) {
        val title = titles[channel] ?: context.getString(R.string.app_name)
        notify(channel, context, title, content)
    }

    fun notify(channel: NotificationChannelType, context: Context, title: String, content: String) {
        titles[channel] = title
        // Without the notification permission Android drops the notification; nothing else fails.
        runCatching {
            NotificationManagerCompat.from(context).notify(channel.notificationId, build(context, channel, title, content))
        }.onFailure { LogUtil.w("com.fluffytunnel.android", "Notification not shown", it) }
    }

    fun cancel(channel: NotificationChannelType, context: Context) {
        NotificationManagerCompat.from(context).cancel(channel.notificationId)
    }

    private fun build(context: Context, channel: NotificationChannelType, title: String, content: String) =
        NotificationCompat.Builder(context, createChannel(context, channel))
            .setSmallIcon(R.drawable.ic_stat_fluffy_cat)
            .setContentTitle(title)
            .setContentText(content)
            .setOnlyAlertOnce(true)
            .setOngoing(channel == NotificationChannelType.CORE_TEST)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun createChannel(context: Context, channel: NotificationChannelType): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(
                when (channel) {
                    NotificationChannelType.CORE_TEST -> R.string.title_real_ping_all_server
                    NotificationChannelType.SUBSCRIPTION_UPDATE -> R.string.title_pref_auto_update_subscription
                }
            )
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(channel.channelId, name, NotificationManager.IMPORTANCE_LOW)
            )
        }
        return channel.channelId
    }
}
