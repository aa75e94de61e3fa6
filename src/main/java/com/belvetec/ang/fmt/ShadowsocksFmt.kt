package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils

/**
 * ss:// links: SIP002 (`ss://base64(method:password)@host:port#remarks`, or the user info in plain
 * text) and the older `ss://base64(method:password@host:port)#remarks`.
 */
object ShadowsocksFmt {
    fun parse(str: String): ProfileItem? {
        val scheme = EConfigType.SHADOWSOCKS.protocolScheme
        // When the SIP002 parse gives no user info, the text between the scheme and the first '#'
        // or '?' is decoded. The decoded text gets the scheme back, the original remarks are
        // appended, and the result is parsed again.
        val link = ShareLink.parse(str, scheme)?.takeIf { it.userInfo.isNotEmpty() }
            ?: Utils.decode(str.trim().removePrefix(scheme).substringBefore('#').substringBefore('?'))
                ?.let { ShareLink.parse(scheme + it + "#" + str.substringAfter('#', ""), scheme) }
            ?: return null
        val credentials = ShareLink.credentials(link.userInfo) ?: return null
        // Credentials are split at the first ':', so "aes-256-gcm:pa:ss" gives method aes-256-gcm
        // and password pa:ss. A blank method or an empty password makes parse return null.
        val method = credentials.substringBefore(':').takeIf(String::isNotBlank) ?: return null
        return ProfileItem(
            configType = EConfigType.SHADOWSOCKS,
            remarks = link.remarks,
            server = link.host,
            serverPort = link.port,
            password = credentials.substringAfter(':').takeIf(String::isNotEmpty) ?: return null,
            method = method.lowercase()
        )
    }
}
