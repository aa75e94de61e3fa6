/*
 * Builds a CUSTOM profile from a complete core JSON config. It returns null unless the text is a
 * JSON object that holds an outbounds array. The outbounds are tried in order; the first one that
 * yields both an address and a port sets server and serverPort. Both stay null when no outbound
 * does, and entries in outbounds that are not objects are skipped.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.JsonUtil
import com.google.gson.JsonObject

/**
 * A full core configuration kept as it is (the caller stores the raw JSON): the profile names it
 * by its "remarks" and by the server of its first outbound that has one.
 */
object CustomFmt {
    fun parse(str: String): ProfileItem? {
        val config = JsonUtil.parseString(str)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val outbounds = config.get("outbounds")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        val endpoint = outbounds.filter { it.isJsonObject }.firstNotNullOfOrNull { endpoint(it.asJsonObject) }
        return ProfileItem(
            configType = EConfigType.CUSTOM,
            remarks = config.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            server = endpoint?.first,
            serverPort = endpoint?.second
        )
    }

    /** The server of an outbound: vnext or servers (first entry), a WireGuard peer endpoint, or settings.address. */
    private fun endpoint(outbound: JsonObject): Pair<String, String>? {
        val settings = outbound.get("settings")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        fun first(name: String): JsonObject? =
            settings.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        // WireGuard peers are checked first. Their endpoint result is returned at once, even when
        // the split fails, so vnext and address are not tried for that outbound.
        first("peers")?.get("endpoint")?.takeIf { it.isJsonPrimitive }?.let { return ShareLink.splitHostPort(it.asString) }
        // When there is no vnext or servers entry, the settings object itself is used, as for
        // outbounds that keep address and port at the top level.
        val server = first("vnext") ?: first("servers") ?: settings
        val address = server.get("address")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        // A numeric port is read as text, so 443 becomes "443". A missing address or port makes
        // this outbound yield nothing.
        val port = server.get("port")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        return address to port
    }
}
