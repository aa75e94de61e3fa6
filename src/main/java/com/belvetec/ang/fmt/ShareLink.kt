/*
 * Turns a share-link string into its user info, host, port, query map and remarks, and builds the
 * ProfileItem fields that vless, trojan and vmess links have in common. Each format's parser calls
 * parse with its schemes and gets null for any malformed part. It then reads the query through
 * param, which takes the first non-empty value among alias keys, and either calls profile or
 * builds its own item. The socks and WireGuard parsers also reuse splitHostPort and credentials.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils

/**
 * A URI-style share link, `scheme://userinfo@host:port/path?query#remarks`, its parts
 * percent-decoded. Split by hand rather than with java.net.URI, which refuses the keys with '/'
 * and the port lists that real links carry.
 */
internal class ShareLink(
    val userInfo: String,
    val host: String,
    val port: String,
    val query: Map<String, String>,
    val remarks: String
) {
    /** The first of [names] that the query holds with a value. */
    fun param(vararg names: String): String? = names.firstNotNullOfOrNull { query[it]?.takeIf(String::isNotEmpty) }

    /** The profile the common query keys describe (transport, TLS or REALITY), as vless, trojan and vmess links share them. */
    fun profile(configType: EConfigType, password: String, defaultSecurity: String? = null): ProfileItem {
        // A link without type is TCP, and the network also decides which key carries the path
        // below.
        val network = param("type") ?: "tcp"
        // Keys absent from the query become null fields here; only network, and security when
        // defaultSecurity is given, get a value of their own.
        return ProfileItem(
            configType = configType,
            remarks = remarks,
            server = host,
            serverPort = port,
            password = password,
            flow = param("flow"),
            network = network,
            headerType = param("headerType"),
            host = param("host"),
            path = when (network) {
                "grpc" -> param("serviceName", "path")
                "kcp" -> param("seed", "path")
                else -> param("path")
            },
            mode = param("mode"),
            security = param("security") ?: defaultSecurity,
            sni = param("sni", "peer"),
            alpn = param("alpn"),
            fingerPrint = param("fp"),
            insecure = param("allowInsecure", "insecure")?.let { it == "1" || it.equals("true", true) },
            publicKey = param("pbk"),
            shortId = param("sid"),
            spiderX = param("spx")
        )
    }

    companion object {
        /**
         * Checks one to five digits only; parse checks the 1..65535 range separately, so "99999"
         * matches here but is rejected there.
         */
        private val PORT = Regex("[0-9]{1,5}")
        /**
         * Numbers joined by ',' or '-', such as "443,5000-6000", with no spaces or empty items.
         */
        private val PORT_LIST = Regex("[0-9]{1,5}([,-][0-9]{1,5})*")

        /**
         * Null when [text] starts with none of [schemes] or lacks a host or a port; [defaultPort]
         * stands in for a missing one. The port must be a number unless [portList] allows a list
         * such as "443,5000-6000".
         */
        fun parse(text: String, vararg schemes: String, defaultPort: String? = null, portList: Boolean = false): ShareLink? {
            val link = text.trim()
            val scheme = schemes.firstOrNull { link.startsWith(it, ignoreCase = true) } ?: return null
            // Everything after the first '#' is the remarks, so the query and user info end there.
            val body = link.substring(scheme.length).substringBefore('#')
            val beforeQuery = body.substringBefore('?')
            // The last '@' ends the user info, which may hold '/' (base64 keys) and an encoded '@'.
            val userInfo = beforeQuery.substringBeforeLast('@', "")
            // The host part ends at the first '/' after the last '@': "a/b@h:443/p" gives user
            // info "a/b" and hostPort "h:443".
            val (host, port) = splitHostPort(beforeQuery.substringAfterLast('@').substringBefore('/')) ?: return null
            // An empty port falls back to defaultPort; with neither, the empty string fails the
            // pattern below and the link is rejected.
            val effectivePort = port.ifEmpty { defaultPort.orEmpty() }
            if (host.isBlank() || !effectivePort.matches(if (portList) PORT_LIST else PORT)) return null
            // Only the first number of a list is range-checked; toInt cannot overflow because the
            // pattern allows at most five digits.
            if (effectivePort.split(',', '-').first().toInt() !in 1..65535) return null
            // Pairs without '=' are dropped, a value keeps any later '=' because it is split at
            // the first, and a repeated key keeps its last value because associate overwrites.
            val query = body.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            // The user info and remarks are decoded but the host is not.
            return ShareLink(decode(userInfo), host, effectivePort, query, decode(link.substringAfter('#', "")))
        }

        /** "host:port" or "[v6]:port" into host (without brackets) and port ("" when missing). */
        fun splitHostPort(hostPort: String): Pair<String, String>? =
            if (hostPort.startsWith("[")) {
                // A '[' without ']' is rejected; "[::1]:443" gives "::1" and "443", and "[::1]"
                // gives port "".
                if (']' !in hostPort) null else hostPort.substring(1, hostPort.indexOf(']')) to hostPort.substringAfter("]:", "")
            } else if (hostPort.count { it == ':' } > 1) {
                // More than one ':' without brackets is read as a bare IPv6 address with no port.
                hostPort to ""
            } else {
                // "h:443" gives "h" and "443", and a plain "h" gives port "".
                hostPort.substringBefore(':') to hostPort.substringAfter(':', "")
            }

        /** "user:secret" as it is, or base64 of it, as links write credentials. */
        fun credentials(userInfo: String): String? =
            if (':' in userInfo) userInfo else Utils.decode(userInfo)?.takeIf { ':' in it }

        /**
         * Falls back to the raw text when decoding throws, so a stray '%' does not reject the
         * link.
         */
        private fun decode(value: String): String = runCatching { Utils.decodeURIComponent(value) }.getOrDefault(value)
    }
}
