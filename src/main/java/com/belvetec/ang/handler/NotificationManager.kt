/*
 * Keeps one foreground notification for whichever service most recently claimed it, identifying
 * the owner by both the service instance and a session token. showNotification claims ownership,
 * builds the shared builder and puts the service in the foreground. refreshTitle, the speed
 * updates and cancelNotification only act while the same service and token still own it, so
 * showNotification must come first. startSpeedNotification runs a background loop that samples
 * outbound traffic about every three seconds and writes per-second rates into the notification
 * text. All mutable state is read and written under notificationLock, except the traffic query
 * itself.
 */
package com.belvetec.ang.handler

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Build

import androidx.core.app.NotificationCompat

import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_RESTART
import com.belvetec.ang.core.CoreServiceManager.MSG_STATE_STOP
import com.belvetec.ang.core.VpnNotificationTitleFormatter
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.util.LogUtil

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object NotificationManager {
    private const val NOTIFICATION_ID_VPN = 1
    private const val NOTIFICATION_ID_PROXY = 2
    /**
     * Request codes are notificationId * 10 plus one of these offsets, so the VPN gets 10, 11 and
     * 12 and the proxy gets 20, 21 and 22; the three PendingIntents therefore do not overwrite one
     * another.
     */
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    private const val NOTIFICATION_PENDING_INTENT_RESTART_V2RAY = 2
    private const val NOTIFICATION_ICON_THRESHOLD = 3000
    /**
     * Both the loop's sleep time and the shortest gap accepted between two traffic samples.
     */
    private const val QUERY_INTERVAL_MS = 3000L
    private const val VISIBLE_CHANNEL_SUFFIX = "_VISIBLE"
    /**
     * Start of the current sampling window; updateSpeedNotificationOnce divides traffic by the
     * time since this value.
     */
    private var lastQueryTime = 0L
    /**
     * Guards every var below; methods whose names end in Locked expect the caller to already hold
     * it.
     */
    private val notificationLock = Any()
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: android.app.NotificationManager? = null
    private var speedNotificationJob: Job? = null
    private var notificationOwner: Service? = null
    /**
     * Compared together with notificationOwner, so a new service instance that reuses a token does
     * not count as the owner.
     */
    private var notificationOwnerToken: Long = 0L
    /**
     * Highest token ever shown; cancelNotification leaves it alone, so a stale service with a
     * lower token can never take the notification back.
     */
    private var latestNotificationToken: Long = 0L
    /**
     * 0 while nobody owns the notification; otherwise the VPN or proxy ID chosen in
     * showNotification.
     */
    private var notificationId: Int = 0

    /**
     * Starts the speed notification.
     * @param service The service instance
     * @param token The service token for ownership validation
     */
    fun startSpeedNotification(service: Service, token: Long) {
        synchronized(notificationLock) {
            if (!isOwnerLocked(service, token)) return
            if (!MmkvManager.decodeSettingsBool("pref_speed_enabled")) return
            // Minimal mode never shows speed text, even if speed display is enabled.
            if (MmkvManager.decodeSettingsBool("pref_minimal_vpn_notifications", false)) return

            // At most one polling job exists at a time; repeated calls while it runs do nothing.
            if (speedNotificationJob != null) return

            if (!CoreServiceManager.isRunning()) return

            // The job lives in its own scope, so only the cancel calls in this object stop it.
            speedNotificationJob = CoroutineScope(Dispatchers.IO).launch {
                // Carried between iterations so a run of zero-traffic samples updates the
                // notification only once.
                var lastZeroSpeed = false
                while (isActive) {
                    lastZeroSpeed = updateSpeedNotificationOnce(service, token, lastZeroSpeed)
                    delay(QUERY_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Shows the foreground notification (minimal or full).
     * @param service The service instance
     * @param token The service token for ownership validation
     * @param currentConfig The current profile configuration
     * @return true if the notification was shown successfully
     */
    fun showNotification(service: Service, token: Long, currentConfig: ProfileItem?): Boolean {
        synchronized(notificationLock) {
            // Rejects older sessions, for example token 4 after token 5 has been shown.
            if (token < latestNotificationToken) return false
            // The same token claimed by a different service instance is also rejected.
            if (token == notificationOwnerToken && notificationOwner != null && notificationOwner != service) {
                return false
            }
            // A new owner must not reuse the old owner's builder, manager or polling job, so all
            // of them are dropped before rebuilding.
            val ownerChanged = !isOwnerLocked(service, token)
            if (ownerChanged) {
                speedNotificationJob?.cancel()
                speedNotificationJob = null
                mBuilder = null
                mNotificationManager = null
            }
            notificationOwner = service
            notificationOwnerToken = token
            latestNotificationToken = max(latestNotificationToken, token)
            notificationId = if (service is VpnService) NOTIFICATION_ID_VPN else NOTIFICATION_ID_PROXY
            // Starts the sampling window here, so the first speed sample is measured from the
            // moment the notification appears.
            lastQueryTime = System.currentTimeMillis()
            val startMainIntent = Intent(service, MainActivity::class.java)
            val contentPendingIntent = PendingIntent.getActivity(service, notificationId * 10 + NOTIFICATION_PENDING_INTENT_CONTENT, startMainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Explicit target package so the broadcast reaches this app's own receiver.
            val stopIntent = Intent("com.fluffytunnel.android.action.service")
            stopIntent.setPackage("com.fluffytunnel.android")
            stopIntent.putExtra("key", MSG_STATE_STOP)
            // Carries the session token with the broadcast, so each action is tied to the session
            // that built this notification.
            stopIntent.putExtra("fluffy_service_session_token", token)
            val stopV2RayPendingIntent = PendingIntent.getBroadcast(service, notificationId * 10 + NOTIFICATION_PENDING_INTENT_STOP_V2RAY, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val restartIntent = Intent("com.fluffytunnel.android.action.service")
            restartIntent.setPackage("com.fluffytunnel.android")
            restartIntent.putExtra("key", MSG_STATE_RESTART)
            restartIntent.putExtra("fluffy_service_session_token", token)
            val restartV2RayPendingIntent = PendingIntent.getBroadcast(service, notificationId * 10 + NOTIFICATION_PENDING_INTENT_RESTART_V2RAY, restartIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val minimalNotifications = MmkvManager.decodeSettingsBool("pref_minimal_vpn_notifications", false)
            val title = buildNotificationTitle(service, currentConfig)
            // Channels exist only from Android O, so older versions pass an empty ID that the
            // builder does not use.
            val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel(service, minimalNotifications) else ""
            mBuilder = NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_stat_fluffy_cat)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Minimal mode leaves out the stop and restart buttons.
            if (!minimalNotifications) {
                mBuilder?.addAction(R.drawable.ic_delete_24dp, service.getString(R.string.notification_action_stop_v2ray), stopV2RayPendingIntent)
                mBuilder?.addAction(R.drawable.ic_restore_24dp, service.getString(R.string.title_service_restart), restartV2RayPendingIntent)
            }
            // Posts the notification and promotes the service to the foreground under the same
            // notificationId used by later notify calls.
            service.startForeground(notificationId, mBuilder?.build())
            return true
        }
    }

    /**
     * Updates the notification title for the current profile.
     */
    fun refreshTitle(service: Service, token: Long, currentConfig: ProfileItem?): Boolean {
        synchronized(notificationLock) {
            // Needs the builder created by showNotification; after a cancel or an owner change it
            // returns false.
            if (!isOwnerLocked(service, token) || mBuilder == null) return false
            mBuilder?.setContentTitle(buildNotificationTitle(service, currentConfig))
            getNotificationManagerLocked(service)?.notify(notificationId, mBuilder?.build())
            return true
        }
    }

    /** The VPN's title for [currentConfig]; the main screen names a selection's winner by it too. */
    fun buildNotificationTitle(context: Context, currentConfig: ProfileItem?): String =
        VpnNotificationTitleFormatter.format(
            currentConfig?.remarks,
            MmkvManager.isAutomaticServerSelection(),
            MmkvManager.getAutomaticSelectionCountryId(),
            MmkvManager.getAutomaticSelectionCountryName(),
            context.getString(R.string.notification_vpn_auto_label),
            context.getString(
                if (currentConfig != null) R.string.notification_vpn_connected else R.string.vpn_tile_status_connecting
            ),
        )

    /**
     * Cancels the notification.
     * @param service The service instance
     * @param token The service token for ownership validation
     * @return true if the notification was cancelled successfully
     */
    fun cancelNotification(service: Service, token: Long): Boolean {
        synchronized(notificationLock) {
            if (!isOwnerLocked(service, token)) return false

            // Removes the notification along with the foreground state, so no separate cancel call
            // is needed.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)

            mBuilder = null
            speedNotificationJob?.cancel()
            speedNotificationJob = null
            mNotificationManager = null
            notificationOwner = null
            // latestNotificationToken is deliberately left unchanged here.
            notificationOwnerToken = 0L
            notificationId = 0
            return true
        }
    }

    /**
     * Stops the speed notification.
     * @param service The service instance
     * @param token The service token for ownership validation
     */
    fun stopSpeedNotification(service: Service, token: Long) {
        synchronized(notificationLock) {
            if (!isOwnerLocked(service, token)) return
            if (speedNotificationJob != null) {
                speedNotificationJob?.cancel()
                speedNotificationJob = null

                // Posting empty text clears the last speed lines that remain in the notification.
                updateNotificationLocked(service, token, "")
            }
        }
    }

    /**
     * Creates a notification channel (Android O+).
     * @param service The service instance
     * @return The channel ID
     */
    @androidx.annotation.RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(service: Service, minimalNotifications: Boolean): String {
        val baseChannelId = "RAY_NG_M_CH_ID"
        // Android does not let an app raise a channel's importance after creating it, so each mode
        // uses its own channel ID instead of changing one channel.
        val channelId = if (minimalNotifications) baseChannelId else "$baseChannelId$VISIBLE_CHANNEL_SUFFIX"
        val channelName = "Fluffy Tunnel Background Service"
        // IMPORTANCE_NONE hides the minimal notification; the visible channel uses LOW, which
        // shows it silently.
        val channel = NotificationChannel(channelId, channelName, if (minimalNotifications) android.app.NotificationManager.IMPORTANCE_NONE else android.app.NotificationManager.IMPORTANCE_LOW)
        channel.setLightColor(Color.DKGRAY)
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        getNotificationManagerLocked(service)?.createNotificationChannel(channel)
        return channelId
    }

    private fun updateNotificationLocked(service: Service, token: Long, contentText: String) {
        // Called with the lock held. It silently does nothing if ownership moved or the builder
        // was cleared.
        if (!isOwnerLocked(service, token) || mBuilder == null) return
        mBuilder?.setSmallIcon(R.drawable.ic_stat_fluffy_cat)
        mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        mBuilder?.setContentText(contentText)
        getNotificationManagerLocked(service)?.notify(notificationId, mBuilder?.build())
    }

    /**
     * Looks the system service up once and caches it until an owner change or cancelNotification
     * clears it.
     */
    private fun getNotificationManagerLocked(service: Service): android.app.NotificationManager? {
        if (mNotificationManager == null) {
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        }
        return mNotificationManager
    }

    private fun appendSpeedString(text: StringBuilder, name: String?, up: Double, down: Double) {
        var n = name ?: "no tag"
        // Truncates to six characters so the columns stay short.
        n = n.take(min(n.length, 6))
        text.append(n)
        // Adds tabs for every second position from the name's length up to 6. "proxy" (5) and
        // "direct" (6) each get one tab, and a two-letter name gets three.
        for (i in n.length..6 step 2) {
            text.append("\t")
        }
        // Rates are truncated to whole bytes per second before formatting, so 1999.7 becomes 1999.
        text.append("•  " + up.toLong().toSpeedString() + "↑  " + down.toLong().toSpeedString() + "↓\n")
    }

    private fun updateSpeedNotificationOnce(service: Service, token: Long, lastZeroSpeed: Boolean): Boolean {
        val nowTime = System.currentTimeMillis()
        // Only the ownership check and the interval read are locked; the traffic query below runs
        // without the lock.
        val interval = synchronized(notificationLock) {
            if (!isOwnerLocked(service, token)) return lastZeroSpeed
            nowTime - lastQueryTime
        }
        // A sample that comes too soon, for example just after showNotification restarted the
        // window, is discarded. The window restarts and the previous zero flag is kept.
        if (interval < QUERY_INTERVAL_MS) {
            LogUtil.w("com.fluffytunnel.android", "Query interval too short: ${interval}ms, skipping")
            synchronized(notificationLock) {
                if (isOwnerLocked(service, token)) {
                    lastQueryTime = nowTime
                }
            }
            return lastZeroSpeed
        }
        // Turns the window into seconds: 3500 ms gives 3.5, so 7000 bytes of proxy upload become
        // 2000 B/s.
        val seconds = interval / 1000.0
        var directUp = 0L
        var directDown = 0L
        var proxyUp = 0L
        var proxyDown = 0L
        CoreServiceManager.queryAllOutboundTrafficStats().forEach { stat ->
            when {
                // Only the exact tag "direct" and tags starting with "proxy" are counted; every
                // other outbound is ignored.
                stat.tag == "direct" -> {
                    when (stat.direction) {
                        "uplink" -> directUp += stat.value
                        "downlink" -> directDown += stat.value
                    }
                }
                stat.tag.startsWith("proxy") -> {
                    when (stat.direction) {
                        "uplink" -> proxyUp += stat.value
                        "downlink" -> proxyDown += stat.value
                    }
                }
            }
        }
        val totalSpeedZero = proxyUp + proxyDown + (directUp + directDown) == 0L
        // Writes when there is traffic, or when this is the first zero after traffic, so the zero
        // line appears once and later zero samples skip the redraw.
        if (!totalSpeedZero || !lastZeroSpeed) {
            val sb = StringBuilder()
            appendSpeedString(sb, "proxy", proxyUp / seconds, proxyDown / seconds)
            appendSpeedString(sb, "direct", directUp / seconds, directDown / seconds)
            // Ownership is checked again inside the locked update because it may have changed
            // during the unlocked query; a stop during the query has cleared the job and the text.
            synchronized(notificationLock) {
                if (speedNotificationJob != null) updateNotificationLocked(service, token, sb.toString())
            }
        }
        // The window restarts only for the same owner, so a new owner's window set in
        // showNotification is not overwritten.
        synchronized(notificationLock) {
            if (isOwnerLocked(service, token)) {
                lastQueryTime = nowTime
            }
        }
        // Becomes lastZeroSpeed for the next iteration of the loop.
        return totalSpeedZero
    }

    private fun isOwnerLocked(service: Service, token: Long): Boolean {
        // Compares by identity, so a different Service object with an equal token is not treated
        // as the owner.
        return notificationOwner === service && notificationOwnerToken == token
    }
}
