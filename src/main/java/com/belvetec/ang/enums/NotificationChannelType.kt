/*
 * Keeping the ids distinct stops one notification from replacing the other, because Android
 * replaces any notification that shares an id.
 */
package com.belvetec.ang.enums

/** Notifications other than the VPN's own: each has its channel and notification id. */
enum class NotificationChannelType(val channelId: String, val notificationId: Int) {
    CORE_TEST("fluffy_core_test", 3),
    SUBSCRIPTION_UPDATE("fluffy_subscription_update", 4)
}
