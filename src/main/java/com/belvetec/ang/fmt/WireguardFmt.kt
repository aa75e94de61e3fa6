/*
 * Builds a WireGuard profile from either a share link or a wg-quick text file. Both paths collect
 * their values and hand them to profile, which checks host, port and private key and fills in
 * defaults.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

/**
 * wireguard://privateKey@host:port?publickey=&presharedkey=&address=&mtu=&reserved=#remarks, and
 * the wg-quick configuration file ([Interface] and its first [Peer]).
 */
object WireguardFmt {
    fun parse(str: String): ProfileItem? {
        // The private key is the user info; a link without it, or without a public key below,
        // yields null.
        val link = ShareLink.parse(str, EConfigType.WIREGUARD.protocolScheme)?.takeIf { it.userInfo.isNotEmpty() } ?: return null
        return profile(
            remarks = link.remarks,
            host = link.host,
            port = link.port,
            secretKey = link.userInfo,
            publicKey = link.param("publickey", "publicKey") ?: return null,
            preSharedKey = link.param("presharedkey", "preSharedKey"),
            address = link.param("address"),
            mtu = link.param("mtu"),
            reserved = link.param("reserved")
        )
    }

    fun parseWireguardConfFile(text: String): ProfileItem? {
        // Maps a lowercased header line such as "[interface]" to its keys, which are also
        // lowercased.
        val sections = mutableMapOf<String, MutableMap<String, String>>()
        // Stays null until the first header, so key lines before any header are ignored.
        var section: MutableMap<String, String>? = null
        // Text after '#' is a comment and is removed, and blank lines are skipped.
        text.lines().map { it.substringBefore('#').trim() }.filter(String::isNotEmpty).forEach { line ->
            if (line.startsWith("[")) {
                // A repeated header reuses the same map, so with putIfAbsent the first value of
                // each key wins.
                section = sections.getOrPut(line.lowercase()) { mutableMapOf() }
            } else {
                // Keys end at the first '='; base64 values keep their padding. A later [Peer] adds nothing.
                section?.putIfAbsent(line.substringBefore('=').trim().lowercase(), line.substringAfter('=', "").trim())
            }
        }
        val iface = sections["[interface]"] ?: return null
        val peer = sections["[peer]"] ?: return null
        // An Endpoint without a port gives port "", which profile rejects, and a missing Endpoint
        // gives an empty host, which profile also rejects.
        val (host, port) = ShareLink.splitHostPort(peer["endpoint"].orEmpty()) ?: return null
        return profile(
            remarks = "",
            host = host,
            port = port,
            secretKey = iface["privatekey"] ?: return null,
            publicKey = peer["publickey"] ?: return null,
            preSharedKey = peer["presharedkey"],
            address = iface["address"],
            mtu = iface["mtu"],
            reserved = null
        )
    }

    private fun profile(
        remarks: String,
        host: String,
        port: String,
        secretKey: String,
        publicKey: String,
        preSharedKey: String?,
        address: String?,
        mtu: String?,
        reserved: String?
    ): ProfileItem? {
        // The port must be a plain number here, unlike ShareLink's port lists.
        if (host.isBlank() || port.toIntOrNull() !in 1..65535 || secretKey.isBlank()) return null
        return ProfileItem(
            configType = EConfigType.WIREGUARD,
            remarks = remarks,
            server = host,
            serverPort = port,
            secretKey = secretKey,
            publicKey = publicKey,
            preSharedKey = preSharedKey?.takeIf(String::isNotBlank),
            localAddress = address?.takeIf(String::isNotBlank) ?: "172.16.0.2/32",
            mtu = mtu?.toIntOrNull(),
            reserved = reserved?.takeIf(String::isNotBlank)
        )
    }
}
