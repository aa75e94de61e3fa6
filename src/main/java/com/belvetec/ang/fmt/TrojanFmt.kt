/*
 * Parses trojan links that carry a non-empty password and fills everything else from
 * ShareLink.profile.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

/** trojan://password@host:port?security=&sni=&type=...#remarks; TLS unless the link says otherwise. */
object TrojanFmt {
    fun parse(str: String): ProfileItem? {
        val link = ShareLink.parse(str, EConfigType.TROJAN.protocolScheme)?.takeIf { it.userInfo.isNotEmpty() } ?: return null
        // The decoded user info is used as the password exactly as it stands.
        return link.profile(EConfigType.TROJAN, link.userInfo, defaultSecurity = "tls")
    }
}
