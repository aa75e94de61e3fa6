/*
 * Builds and migrates "udphop" UDP mask entries in the final mask settings of outbound stream
 * configs. createMask makes a typed mask for a port list, with the interval normalized first. The
 * migrate functions walk a raw Gson tree from outbounds into stream settings and nested xhttp
 * download settings, and move a legacy quicParams.udpHop object into the finalmask "udp" array.
 * Each migrate function edits the JsonObject in place and returns true only when it changed
 * something.
 */
package com.belvetec.ang.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvetec.ang.dto.V2rayConfig

object CoreUdpHopConfig {
    private const val TYPE = "udphop"
    private const val MODE = "intervallocal,intervalremote"
    private const val DEFAULT_INTERVAL = "30"
    private const val MIN_INTERVAL = 5

    fun createMask(
        ports: String,
        rawInterval: String?
    ): V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean.MaskBean {
        return V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean.MaskBean(
            TYPE,
            V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean.MaskBean.MaskSettingsBean(
                mode = MODE,
                interval = normalizeInterval(rawInterval),
                remotePorts = ports
            )
        )
    }

    /**
     * Falls back to DEFAULT_INTERVAL for null, blank or unparseable input; for example "12" stays
     * "12", "3" becomes "30", "3-10" becomes "5-10", "20-8" becomes "20-20", and "1-2-3" becomes
     * "30".
     */
    private fun normalizeInterval(rawInterval: String?): String {
        val interval = rawInterval?.trim().orEmpty()
        // A plain integer at or above MIN_INTERVAL is returned as the trimmed input text, not
        // re-formatted.
        interval.toIntOrNull()?.let {
            return if (it >= MIN_INTERVAL) interval else DEFAULT_INTERVAL
        }

        val parts = interval.split('-')
        if (parts.size != 2) return DEFAULT_INTERVAL
        // The range start is raised to MIN_INTERVAL and the end is raised to at least the start,
        // so the range is never reversed.
        val start = parts[0].trim().toIntOrNull()?.coerceAtLeast(MIN_INTERVAL) ?: return DEFAULT_INTERVAL
        val end = parts[1].trim().toIntOrNull()?.coerceAtLeast(start) ?: return DEFAULT_INTERVAL
        return "$start-$end"
    }

    /**
     * Outbounds that are not objects, or that have no object "streamSettings", are skipped; a
     * missing or non-array "outbounds" returns false.
     */
    fun migrateOutbounds(config: JsonObject): Boolean {
        var changed = false
        val outbounds = config.get("outbounds")
        if (outbounds?.isJsonArray == true) {
            for (outboundElement in outbounds.asJsonArray) {
                if (!outboundElement.isJsonObject) continue
                val outbound = outboundElement.asJsonObject
                val streamSettings = outbound.objectField("streamSettings") ?: continue
                // The call comes before `|| changed` so that short-circuiting never skips
                // migrating a later outbound once an earlier one changed.
                changed = migrateStreamSettings(streamSettings) || changed
            }
        }
        return changed
    }

    fun migrateXhttpDownloadSettings(settings: JsonObject): Boolean {
        val downloadSettings = settings.objectField("downloadSettings") ?: return false
        return migrateStreamSettings(downloadSettings)
    }

    /**
     * Both results are computed before they are combined, so the finalmask and the download
     * settings are each migrated even when the other changed.
     */
    private fun migrateStreamSettings(stream: JsonObject): Boolean {
        val finalMaskChanged = stream.objectField("finalmask")?.let { migrateFinalMask(it) } == true
        // "xhttpSettings" wins over "splithttpSettings"; the download settings sit under "extra"
        // when that object exists, and otherwise directly in the http settings, and they are
        // migrated again as stream settings.
        val httpSettings = stream.objectField("xhttpSettings") ?: stream.objectField("splithttpSettings")
        val downloadChanged = httpSettings?.let {
            migrateXhttpDownloadSettings(it.objectField("extra") ?: it)
        } == true

        return finalMaskChanged || downloadChanged
    }

    /**
     * Returns false and leaves the tree untouched when udpHop is missing, "udp" is present but not
     * an array, or the ports are missing, not a string or number, or blank.
     */
    fun migrateFinalMask(finalMask: JsonObject): Boolean {
        val quicParams = finalMask.objectField("quicParams") ?: return false
        val udpHop = quicParams.objectField("udpHop") ?: return false
        val udpElement = finalMask.get("udp")?.takeUnless(JsonElement::isJsonNull)
        if (udpElement != null && !udpElement.isJsonArray) return false

        val udpMasks = udpElement?.asJsonArray
        // If "udp" already holds a udphop entry, the legacy udpHop object is only dropped and no
        // second entry is added.
        if (udpMasks?.any(::isUdpHopEntry) == true) {
            quicParams.remove("udpHop")
            return true
        }

        val ports = udpHop.get("ports") ?: return false
        if (!ports.isJsonPrimitive || (!ports.asJsonPrimitive.isString && !ports.asJsonPrimitive.isNumber)) {
            return false
        }
        if (ports.asString.isBlank()) return false
        val masks = JsonArray()
        // Existing udp entries are copied into a new array first, so the new mask is appended
        // after them.
        udpMasks?.forEach(masks::add)
        val udpHopMask = JsonObject().apply {
            addProperty("type", TYPE)
            add("settings", JsonObject().apply {
                addProperty("mode", MODE)
                add("remotePorts", ports)
                // The interval is copied as given, without normalizeInterval, and left out when
                // absent or JSON null.
                udpHop.get("interval")?.takeUnless(JsonElement::isJsonNull)?.let { add("interval", it) }
            })
        }
        masks.add(udpHopMask)
        finalMask.add("udp", masks)
        quicParams.remove("udpHop")
        return true
    }

    private fun JsonObject.objectField(name: String): JsonObject? {
        val element = get(name)
        return if (element?.isJsonObject == true) element.asJsonObject else null
    }

    /**
     * Matches on a string "type" compared case-insensitively, so "UDPHOP" also counts.
     */
    private fun isUdpHopEntry(element: JsonElement): Boolean {
        if (!element.isJsonObject) return false
        val type = element.asJsonObject.get("type") ?: return false
        return type.isJsonPrimitive &&
            type.asJsonPrimitive.isString &&
            type.asString.equals(TYPE, ignoreCase = true)
    }
}
