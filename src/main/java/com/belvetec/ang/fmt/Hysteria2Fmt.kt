/*
 * Turns a hysteria2 share link into a profile that always uses TLS. ShareLink.parse is allowed to
 * return a port list here.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

/**
 * hysteria2:// and hy2:// links: `auth@host[:port or port list]/?sni=&insecure=&obfs=salamander&obfs-password=&mport=#remarks`.
 * The port defaults to 443; a port list (or mport) asks for port hopping.
 */
object Hysteria2Fmt {
    fun parse(str: String): ProfileItem? {
        val link = ShareLink.parse(str, EConfigType.HYSTERIA2.protocolScheme, "hy2://", defaultPort = "443", portList = true)
            ?: return null
        // For the port list "443,5000-6000", serverPort is "443" and the whole list becomes
        // portHopping unless mport is present.
        val firstPort = link.port.split(',', '-').first()
        // insecure is null when the parameter is absent and true only for "1" or any casing of
        // "true". obfsPassword is kept only when obfs is salamander.
        return ProfileItem(
            configType = EConfigType.HYSTERIA2,
            remarks = link.remarks,
            server = link.host,
            serverPort = firstPort,
            password = link.userInfo,
            security = "tls",
            sni = link.param("sni", "peer"),
            alpn = link.param("alpn"),
            insecure = link.param("insecure", "allowInsecure")?.let { it == "1" || it.equals("true", true) },
            obfsPassword = link.param("obfs-password").takeIf { link.param("obfs") == "salamander" },
            portHopping = link.param("mport") ?: link.port.takeIf { it != firstPort }
        )
    }
}
