/*
 * Parses SOCKS share links into a SOCKS profile, leaving host, port and remarks to ShareLink.parse
 * and the user info to ShareLink.credentials.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

/** socks://, socks4:// and socks5:// links: `[base64(user:pass) or user:pass@]host:port#remarks`. */
object SocksFmt {
    fun parse(str: String): ProfileItem? {
        val link = ShareLink.parse(str, EConfigType.SOCKS.protocolScheme, "socks4://", "socks5://") ?: return null
        // User info that is neither "user:pass" nor base64 of it rejects the whole link rather
        // than dropping the credentials.
        val credentials = if (link.userInfo.isEmpty()) null else ShareLink.credentials(link.userInfo) ?: return null
        // Empty halves become null, so ":pass" yields only a password.
        return ProfileItem(
            configType = EConfigType.SOCKS,
            remarks = link.remarks,
            server = link.host,
            serverPort = link.port,
            username = credentials?.substringBefore(':')?.takeIf(String::isNotEmpty),
            password = credentials?.substringAfter(':')?.takeIf(String::isNotEmpty)
        )
    }
}
