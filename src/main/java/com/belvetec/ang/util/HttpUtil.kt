/*
 * Fetches remote content over HTTP with OkHttp and converts internationalized host names to their
 * ASCII form. The three fetch entry points each get their client from buildOkHttpClient, which
 * optionally routes traffic through a local HTTP proxy port. The subscription fetch follows
 * redirects by hand so that each hop can be checked. It also spreads one overall deadline across
 * hops through boundedTimeoutMillis and uses resolveLocation and hasSameOrigin to vet each
 * Location header. Host resolution is delegated to SecureDnsBootstrapResolver, and this code only
 * adds logging around it.
 */
package com.belvetec.ang.util

import com.belvetec.ang.account.AccountCredentialRules
import com.belvetec.ang.account.AccountHttpClients
import com.belvetec.ang.dto.UrlContentRequest
import java.io.File
import java.io.IOException
import java.net.IDN
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpUtil {

    /**
     * Parses the string with java.net.URL, which throws MalformedURLException on bad input, then
     * converts a host containing non-ASCII letters to its "xn--" ASCII form. A host that is
     * already ASCII leaves the input string returned unchanged.
     */
    @Throws(MalformedURLException::class)
    fun toIdnUrl(str: String): String {
        val url = URL(str)
        val host = url.host
        val newHost = IDN.toASCII(url.host, IDN.ALLOW_UNASSIGNED)

        return if (host != newHost) {
            // Only the first occurrence, the host itself: the same text in the path or query stays.
            str.replaceFirst(host, newHost)
        } else {
            str
        }
    }

    /**
     * IP literals pass through untouched. Conversion happens only if some character is outside
     * ASCII (code 0x80 or above), so "example.com" comes back as the same string without calling
     * IDN.
     */
    fun toIdnDomain(domain: String): String {
        if (Utils.isPureIpAddress(domain)) {
            return domain
        }
        domain.forEach { char ->
            if (char.code >= 0x80) {
                return IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED)
            }
        }
        return domain
    }

    /**
     * A null result from the resolver becomes an empty list. An empty result for an IP literal is
     * not logged as a failure, since there was no name to resolve.
     */
    fun resolveHostToIP(host: String, ipv6Preferred: Boolean = false): List<String> {
        val resolvedIps = SecureDnsBootstrapResolver.resolve(host, ipv6Preferred).orEmpty()

        if (resolvedIps.isNotEmpty()) {
            LogUtil.i("com.fluffytunnel.android", "Securely resolved IPs for $host: ${resolvedIps.joinToString()}")
        } else if (!Utils.isPureIpAddress(host)) {
            LogUtil.w("com.fluffytunnel.android", "Secure DNS bootstrap failed for $host")
        }

        return resolvedIps
    }

    /**
     * Returns null for a null URL, a non-2xx status, a missing body or any exception. Redirects
     * are followed by OkHttp itself here.
     */
    fun getUrlContent(request: UrlContentRequest): String? {
        val url = request.url ?: return null
        
        val client = buildOkHttpClient(request.timeout, request.httpPort, followRedirects = true)
        
        val builder = Request.Builder()
            .url(url)
            .get()
            .header("Connection", "close")

        return try {
            // The early return leaves the whole function, and use still closes the response first.
            client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    LogUtil.w("com.fluffytunnel.android", "Failed to get URL content, code=${response.code}")
                    return null
                }
                response.body?.string()
            }
        } catch (e: Exception) {
            LogUtil.e("com.fluffytunnel.android", "Failed to get URL content", e)
            null
        }
    }

    /**
     * Same fetch as getUrlResponseWithUserAgent, keeping only the body text and dropping the
     * header info and the bootstrap flag.
     */
    @Throws(IOException::class)
    fun getUrlContentWithUserAgent(request: UrlContentRequest): String {
        return getUrlResponseWithUserAgent(request).content
    }

    /**
     * Makes at most three requests. A success returns at once, a redirect response moves to its
     * target, and a third redirect ends in "Too many redirects". It throws SocketTimeoutException
     * once the shared deadline has passed, HttpStatusException for a non-success status, and
     * IOException for a bad redirect.
     */
    @Throws(IOException::class)
    fun getUrlResponseWithUserAgent(
        request: UrlContentRequest,
        allowDirectSubscriptionBootstrap: (() -> Boolean)? = null
    ): UrlContentResponse {
        var currentUrl = request.url
        // A token failing isValidAccessToken counts as absent, so the request falls back to any
        // user info embedded in the URL.
        val bearerToken = request.authorizationBearer?.takeIf(AccountCredentialRules::isValidAccessToken)
        var usedDirectSubscriptionBootstrap = false
        // The deadline is fixed once for all hops. With a 15000 ms timeout, if the first hop takes
        // 9 s, the second hop is built with about 6000 ms.
        val requestDeadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(request.timeout.toLong())

        // A null request URL makes every iteration skip, so the call reaches the final throw.
        repeat(3) {
            val url = currentUrl ?: return@repeat

            val remainingTimeoutMs = boundedTimeoutMillis(
                deadlineNanos = requestDeadlineNanos,
                maxTimeoutMillis = request.timeout
            ) ?: throw SocketTimeoutException("Subscription request timed out")
            // With a bearer token the port is 0, so buildOkHttpClient adds no local proxy. The
            // call timeout also bounds the whole call by the remaining time, not just each connect
            // or read.
            val baseClient = buildOkHttpClient(
                timeout = remainingTimeoutMs,
                httpPort = if (bearerToken != null) 0 else request.httpPort,
                followRedirects = false,
                callTimeoutMillis = remainingTimeoutMs
            )
            // Only token requests are wrapped by AccountHttpClients. The recovery variant is used
            // when the caller supplies a bootstrap predicate, and its callback sets the flag
            // returned in the response.
            val client = if (bearerToken != null) {
                if (allowDirectSubscriptionBootstrap != null) {
                    AccountHttpClients.forSubscriptionRecovery(
                        base = baseClient,
                        allowDirectBootstrap = allowDirectSubscriptionBootstrap,
                        onDirectBootstrap = { usedDirectSubscriptionBootstrap = true }
                    )
                } else {
                    AccountHttpClients.forRequest(baseClient)
                }
            } else {
                baseClient
            }

            val userAgent = request.userAgent?.takeIf { it.isNotBlank() } ?: "FluffyTunnel/0.7.78"

            val requestBuilder = Request.Builder()
                .url(url)
                .get()
                .header("User-agent", userAgent)
                .header("Connection", "close")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")

            // The X-Hwid entry is renamed to the request's chosen header name and can have its
            // dashes stripped, so "ab-cd" becomes "abcd". Other entries are sent as created.
            if (request.includeSubscriptionDeviceHeaders) {
                SubscriptionRequestHeaders.create().forEach { (name, value) ->
                    val headerName = if (name.equals("X-Hwid", ignoreCase = true)) {
                        request.subscriptionHwidHeaderName
                    } else {
                        name
                    }
                    val headerValue = if (name.equals("X-Hwid", ignoreCase = true) && request.compactSubscriptionHwid) {
                        value.replace("-", "")
                    } else {
                        value
                    }
                    requestBuilder.header(headerName, headerValue)
                }
            }

            // Bearer and Basic auth are exclusive, and a valid token wins.
            if (bearerToken != null) {
                requestBuilder.header("Authorization", "Bearer $bearerToken")
            } else {
                applyEmbeddedBasicAuthHeader(url, requestBuilder)
            }

            // When a token is present, a redirect to another origin is refused, because the next
            // iteration would attach the same Authorization header.
            client.newCall(requestBuilder.build()).execute().use { response ->
                if (response.isRedirect) {
                    val location = response.header("Location")
                    if (location.isNullOrEmpty()) {
                        throw IOException("Redirect location not found")
                    }
                    currentUrl = resolveLocation(url, location)
                    if (currentUrl.isNullOrEmpty()) {
                        throw IOException("Failed to resolve redirect location")
                    }
                    if (bearerToken != null && !hasSameOrigin(url, currentUrl!!)) {
                        throw IOException("Authenticated subscription cannot redirect to another origin")
                    }
                } else {
                    if (!response.isSuccessful) {
                        throw HttpStatusException(response.code)
                    }
                    // The charset comes from Content-Type and defaults to UTF-8. The declared
                    // length goes to readBody along with the stream, and a missing body yields "".
                    val body = response.body
                    val content = body?.let { responseBody ->
                        val charset = responseBody.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                        SubscriptionPayloadLimits.readBody(
                            stream = responseBody.byteStream(),
                            declaredLength = responseBody.contentLength(),
                            charset = charset
                        )
                    } ?: ""
                    // The Subscription-Userinfo header is passed on raw and is null when absent.
                    return UrlContentResponse(
                        content = content,
                        subscriptionUserInfo = response.header("Subscription-Userinfo"),
                        usedDirectSubscriptionBootstrap = usedDirectSubscriptionBootstrap
                    )
                }
            }
        }

        throw IOException("Too many redirects")
    }

    /**
     * Splits user info at the first colon, so "user:a:b" gives user "user" and password "a:b".
     * Without a colon the password is "". A part that fails decoding is used raw, and an
     * unparsable URL or one without user info adds no header.
     */
    private fun applyEmbeddedBasicAuthHeader(rawUrl: String, requestBuilder: Request.Builder) {
        val url = runCatching { URL(rawUrl) }.getOrNull() ?: return
        val userInfo = url.userInfo ?: return
        val separatorIndex = userInfo.indexOf(':')
        val rawUser = if (separatorIndex >= 0) userInfo.substring(0, separatorIndex) else userInfo
        val username = runCatching { Utils.decodeURIComponent(rawUser) }.getOrDefault(rawUser)
        val rawPassword = if (separatorIndex >= 0) userInfo.substring(separatorIndex + 1) else ""
        val password = runCatching { Utils.decodeURIComponent(rawPassword) }.getOrDefault(rawPassword)
        requestBuilder.header("Authorization", Credentials.basic(username, password))
    }

    /**
     * Connect and read share one timeout. One flag controls both plain and TLS redirect following,
     * and a non-zero port sends all traffic through an HTTP proxy on the loopback address.
     */
    private fun buildOkHttpClient(
        timeout: Int,
        httpPort: Int,
        followRedirects: Boolean,
        callTimeoutMillis: Int? = null
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(followRedirects)
            .followSslRedirects(followRedirects)

        callTimeoutMillis?.let { builder.callTimeout(it.toLong(), TimeUnit.MILLISECONDS) }

        if (httpPort != 0) {
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort)))
        }

        return builder.build()
    }

    /**
     * Requires a positive maximum and throws IllegalArgumentException otherwise. It returns null
     * once the deadline has passed, or else the remaining milliseconds capped at the maximum.
     */
    internal fun boundedTimeoutMillis(
        deadlineNanos: Long,
        maxTimeoutMillis: Int,
        nowNanos: Long = System.nanoTime()
    ): Int? {
        require(maxTimeoutMillis > 0)
        val remainingNanos = deadlineNanos - nowNanos
        if (remainingNanos <= 0L) {
            return null
        }
        // Truncation could turn 0.4 ms left into 0, which OkHttp reads as no timeout, so it is
        // raised to 1.
        val remainingMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L)
        return minOf(maxTimeoutMillis.toLong(), remainingMillis).toInt()
    }

    private fun resolveLocation(baseUrl: String, raw: String): String? {
        return try {
            val uri = URI(raw)
            val base = URI(baseUrl)
            val absolute = if (uri.isAbsolute) uri else base.resolve(uri)
            absolute.toURL().toString()
        } catch (_: Exception) {
            try {
                URL(raw).toString()
            } catch (_: MalformedURLException) {
                try {
                    URL(URL(baseUrl), raw).toString()
                } catch (_: MalformedURLException) {
                    null
                }
            }
        }
    }

    internal fun hasSameOrigin(firstUrl: String, secondUrl: String): Boolean {
        return try {
            val first = URI(firstUrl)
            val second = URI(secondUrl)
            first.scheme.equals(second.scheme, ignoreCase = true) &&
                first.host.equals(second.host, ignoreCase = true) &&
                effectivePort(first) == effectivePort(second)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * An explicit port wins, and otherwise the scheme default applies. Unknown schemes without a
     * port both give -1 and so compare equal.
     */
    private fun effectivePort(uri: URI): Int =
        when {
            uri.port >= 0 -> uri.port
            uri.scheme.equals("https", ignoreCase = true) -> 443
            uri.scheme.equals("http", ignoreCase = true) -> 80
            else -> -1
        }

    /**
     * Downloads the given URL into the target file.
     * Returns true when the whole body was written.
     */
    fun downloadToFile(request: UrlContentRequest, targetFile: File): Boolean {
        val url = request.url ?: return false
        val client = buildOkHttpClient(request.timeout, request.httpPort, followRedirects = true)

        val builder = Request.Builder()
            .url(url)
            .get()
            .header("Connection", "close")

        return try {
            // Both streams are closed by use. Any exception, including a failed write, is logged
            // and reported as false.
            client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    LogUtil.w("com.fluffytunnel.android", "Failed to download file, code=${response.code}, url=$url")
                    return false
                }
                val body = response.body ?: return false
                body.byteStream().use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                true
            }
        } catch (e: Exception) {
            LogUtil.e("com.fluffytunnel.android", "Failed to download file: $url", e)
            false
        }
    }

    /**
     * Carries the numeric status so callers can branch on it rather than parse the message.
     */
    class HttpStatusException(val statusCode: Int) : IOException("Request failed with status code $statusCode")

    /**
     * Holds the decoded body text, or "" when there was none, alongside the raw
     * Subscription-Userinfo header.
     */
    data class UrlContentResponse(
        val content: String,
        val subscriptionUserInfo: String?,
        /**
         * Whether the request went through the direct subscription bootstrap path.
         */
        val usedDirectSubscriptionBootstrap: Boolean = false
    )
}
