package com.belvetec.ang.util

import com.belvetec.ang.handler.MmkvManager
import java.util.UUID

/** Device headers sent with subscription and account requests. */
object SubscriptionRequestHeaders {
    private const val HWID_HEADER = "X-Hwid"
    private const val CDN_SAFE_HWID_HEADER = "X-Fluffy-Device"
    private const val PREF_DEVICE_ID = "pref_subscription_device_id"

    /** X-Hwid: an id made once per install and kept, so the server sees one device. */
    fun create(): Map<String, String> = mapOf(HWID_HEADER to deviceId())

    /** Requests to a CDN mirror carry the id under the app's own header name instead of X-Hwid. */
    fun toCdnSafe(headers: Map<String, String>): Map<String, String> =
        headers.mapKeys { (name, _) -> if (name.equals(HWID_HEADER, ignoreCase = true)) CDN_SAFE_HWID_HEADER else name }

    @Synchronized
    private fun deviceId(): String =
        MmkvManager.decodeSettingsString(PREF_DEVICE_ID)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { MmkvManager.encodeSettings(PREF_DEVICE_ID, it) }
}
