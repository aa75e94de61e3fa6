/*
 * Builds and tags gateway endpoint lists and reports which HTTP statuses count as failover cases.
 * resolve puts a valid primary first, then mirrors; classify tags given URLs by comparing their
 * origin with the mirror bases. Every URL check goes through httpsOrigin, which needs https, a
 * host, no user info, no fragment and port 443.
 */
package com.belvetec.ang.account

import java.net.URI

internal object GatewayEndpointPolicy {
    fun resolve(
        primaryUrl: String,
        cdnBaseUrls: List<String>,
        relativePath: String
    ): List<GatewayEndpoint> {
        // An invalid primary is dropped, leaving only mirrors; a valid one keeps the false flag.
        val primary = primaryUrl.trim()
            .takeIf { it.isSafeHttpsUrl() }
            ?.let { GatewayEndpoint(url = it, cdnSafeDeviceHeader = false) }

        // Mirrors whose base or joined URL fails the checks are skipped, not reported.
        val cdnFallbacks = cdnBaseUrls
            .mapNotNull { baseUrl ->
                baseUrl.appendPath(relativePath)
                    ?.takeIf { it.isSafeHttpsUrl() }
            }
            .map { GatewayEndpoint(url = it, cdnSafeDeviceHeader = true) }

        // distinctBy keeps the first occurrence, so a mirror equal to the primary keeps the false
        // flag.
        return (listOfNotNull(primary) + cdnFallbacks).distinctBy { it.url }
    }

    /**
     * Entries are trimmed, blanks and duplicates dropped, otherwise input order is kept.
     */
    fun classify(urls: List<String>, cdnBaseUrls: List<String>): List<GatewayEndpoint> =
        urls.map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .map { url ->
                GatewayEndpoint(url = url, cdnSafeDeviceHeader = isCdnUrl(url, cdnBaseUrls))
            }

    fun isCdnUrl(rawUrl: String, cdnBaseUrls: List<String>): Boolean {
        val candidateOrigin = rawUrl.httpsOrigin() ?: return false
        return cdnBaseUrls.map { baseUrl ->
            baseUrl.httpsOrigin()
        }.any { it == candidateOrigin }
    }

    /**
     * Redirects, every 5xx and the listed 4xx codes give true; 404 gives true, 401 false.
     */
    fun shouldFailOver(statusCode: Int): Boolean = when (statusCode) {
        in 300..399 -> true
        403, 404, 405, 408, 410, 421, 425, 451 -> true
        in 500..599 -> true
        else -> false
    }

    // Only a bare https origin (no query, empty or root path) can take the relative path.
    private fun String.appendPath(relativePath: String): String? {
        val baseUri = runCatching { URI(trim()) }.getOrNull() ?: return null
        val normalizedBase = baseUri.toString()
        if (normalizedBase.httpsOrigin() == null || baseUri.rawQuery != null ||
            (!baseUri.rawPath.isNullOrEmpty() && baseUri.rawPath != "/")) {
            return null
        }
        // Leading slashes and spaces are removed; "" becomes "/" and "api/v1" becomes "/api/v1".
        val path = relativePath.trim().trimStart('/').let { normalized ->
            if (normalized.isBlank()) "/" else "/$normalized"
        }
        return runCatching {
            // Rebuilt from the host with port -1, so an explicit :443 is dropped; toASCIIString
            // encodes non-ASCII characters.
            URI("https", null, baseUri.host, -1, path, null, null).toASCIIString()
        }.getOrNull()
    }

    private fun String.isSafeHttpsUrl(): Boolean = httpsOrigin() != null

    private fun String.httpsOrigin(): Triple<String, String, Int>? {
        val uri = runCatching { URI(this) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.host.isNullOrBlank() ||
            uri.rawFragment != null
        ) {
            return null
        }

        // A URI without a port reports -1, read as the https default 443.
        val port = uri.port.takeIf { it != -1 } ?: 443
        if (port != 443) {
            return null
        }

        return Triple("https", uri.host.lowercase(), port)
    }
}
