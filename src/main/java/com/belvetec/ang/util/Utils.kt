package com.belvetec.ang.util

import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

object Utils {
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6_CHARS = Regex("^[0-9a-fA-F:.]+$")

    /** An IPv4 or IPv6 literal (brackets and a zone id allowed); a host name is never looked up. */
    fun isPureIpAddress(value: String): Boolean {
        if (IPV4.matches(value)) return true
        val address = value.removePrefix("[").removeSuffix("]").substringBefore('%')
        return ':' in address && IPV6_CHARS.matches(address) &&
            runCatching { InetAddress.getByName(address) }.isSuccess
    }

    /** Percent-decoding as JavaScript does it: a '+' stays a '+'. */
    fun decodeURIComponent(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8.name())

    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /** An http or https URL with a host. */
    fun isValidUrl(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        return (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) &&
            !uri.host.isNullOrBlank()
    }

    /** A subscription URL that needs no insecure-URL permission: https only. */
    fun isValidSubUrl(url: String): Boolean =
        isValidUrl(url) && URI(url.trim()).scheme.equals("https", true)

    /**
     * Decodes a base64 subscription body (standard or URL-safe alphabet, padding optional, line
     * breaks ignored); null when the text is not base64.
     */
    fun decode(text: String): String? {
        val compact = text.filterNot(Char::isWhitespace).trimEnd('=')
        if (compact.isEmpty()) return null
        val decoder = if (compact.any { it == '-' || it == '_' }) Base64.getUrlDecoder() else Base64.getDecoder()
        return runCatching { String(decoder.decode(compact), Charsets.UTF_8) }.getOrNull()
    }
}
