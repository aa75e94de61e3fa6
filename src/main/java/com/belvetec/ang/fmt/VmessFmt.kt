/*
 * Parses vmess links. It tries the base64 JSON form first and falls back to the URI form through
 * ShareLink when the body does not decode to a JSON object.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils

/** vmess:// links: base64 of the JSON object (v, ps, add, port, id, scy, net, type, host, path, tls, sni, alpn, fp), or the URI form. */
object VmessFmt {
    fun parse(str: String): ProfileItem? {
        val scheme = EConfigType.VMESS.protocolScheme
        // Unlike ShareLink.parse, this scheme check is case-sensitive.
        if (!str.startsWith(scheme)) return null
        // A failed decode, failed parse or non-object JSON returns the URI-form result instead,
        // whose method defaults to "auto".
        val json = Utils.decode(str.substring(scheme.length))?.let(JsonUtil::parseString)?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return ShareLink.parse(str, scheme)?.takeIf { it.userInfo.isNotBlank() }?.let { link ->
                link.profile(EConfigType.VMESS, link.userInfo).copy(method = link.param("encryption") ?: "auto")
            }
        // Missing, non-primitive or blank fields read as null, and a number such as "port": 443
        // reads as its string.
        fun field(name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf(String::isNotEmpty)
        // A port that is not a number gives toIntOrNull null, which is not in the range, so the
        // link is rejected.
        val port = field("port")?.takeIf { it.toIntOrNull() in 1..65535 } ?: return null
        // add and id are required; the return inside the argument list exits before the item is
        // built.
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = field("ps").orEmpty(),
            server = field("add") ?: return null,
            serverPort = port,
            password = field("id") ?: return null,
            method = field("scy") ?: "auto",
            network = field("net") ?: "tcp",
            headerType = field("type"),
            host = field("host"),
            path = field("path"),
            security = field("tls"),
            sni = field("sni"),
            alpn = field("alpn"),
            fingerPrint = field("fp")
        )
    }
}
