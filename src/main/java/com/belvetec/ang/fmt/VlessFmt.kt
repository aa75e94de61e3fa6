/*
 * Parses vless links through ShareLink, using the user info as the id.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

/** vless://id@host:port?encryption=&flow=&security=&type=...#remarks */
object VlessFmt {
    fun parse(str: String): ProfileItem? {
        // A blank id rejects the link.
        val link = ShareLink.parse(str, EConfigType.VLESS.protocolScheme)?.takeIf { it.userInfo.isNotBlank() } ?: return null
        // encryption is read after profile and stored in method, and it defaults to "none".
        return link.profile(EConfigType.VLESS, link.userInfo).copy(method = link.param("encryption") ?: "none")
    }
}
