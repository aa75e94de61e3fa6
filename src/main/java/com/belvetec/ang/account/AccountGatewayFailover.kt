/*
 * Sends an account request to a list of gateway endpoints in order, moving to the next one after a
 * failure only when one remains and the failure permits it. executeJson returns the parsed body of
 * the first 2xx response or throws AccountApiException, while executeSessionDelete reports the
 * result as a Boolean. Each attempt builds a fresh request, passes it through applyStandardHeaders
 * and first checks for coroutine cancellation.
 */
package com.belvetec.ang.account

import com.belvetec.ang.util.SubscriptionRequestHeaders
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

internal object AccountGatewayFailover {
    suspend fun <T> executeJson(
        endpoints: List<GatewayEndpoint>,
        requestBuilder: (String) -> Request.Builder,
        parser: (String) -> T,
        executor: AccountRequestExecutor,
        deviceHeaders: Map<String, String>,
        userAgent: String
    ): T {
        // An empty list fails at once with an AccountApiException that carries no status code.
        if (endpoints.isEmpty()) {
            throw AccountApiException()
        }

        endpoints.forEachIndexed { index, endpoint ->
            val hasFallback = index < endpoints.lastIndex
            // Throws CancellationException if the caller was cancelled, so no further endpoint is
            // tried.
            currentCoroutineContext().ensureActive()
            val request = requestBuilder(endpoint.url)
            applyStandardHeaders(request, deviceHeaders, endpoint.cdnSafeDeviceHeader, userAgent)
            val failure = try {
                val response = executor.execute(request.build())
                if (response.statusCode !in 200..299) {
                    throw AccountApiException(statusCode = response.statusCode)
                }
                // This is a non-local return out of the inline forEachIndexed, so it ends the
                // whole call with the parsed value. A parse error becomes an AccountApiException
                // with a null status, which the catch below turns into a failover candidate.
                return try {
                    parser(response.body)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown unwrapped so that it is not treated as a parse
                    // failure and escapes both outer catch blocks.
                    throw e
                } catch (e: Exception) {
                    throw AccountApiException(cause = e)
                }
            } catch (e: AccountApiException) {
                e
            } catch (e: IOException) {
                AccountApiException(cause = e)
            }

            // Only move on to the next endpoint when one remains and the failure allows it.
            if (!hasFallback) throw failure
            // Failures without a status code, such as IOExceptions and parse errors, always move
            // on. For example, with endpoints A and B, a 503 from A leads to B only if the policy
            // accepts 503.
            val statusCode = failure.statusCode
            if (statusCode != null && !GatewayEndpointPolicy.shouldFailOver(statusCode)) {
                throw failure
            }
        }

        throw AccountApiException()
    }

    suspend fun executeSessionDelete(
        endpoints: List<GatewayEndpoint>,
        accessToken: String,
        executor: AccountRequestExecutor,
        deviceHeaders: Map<String, String>,
        userAgent: String
    ): Boolean {
        // An empty endpoint list falls through to return false.
        endpoints.forEachIndexed { index, endpoint ->
            val hasFallback = index < endpoints.lastIndex
            currentCoroutineContext().ensureActive()
            val request = Request.Builder()
                .url(endpoint.url)
                .delete()
            applyStandardHeaders(
                requestBuilder = request,
                deviceHeaders = deviceHeaders,
                cdnSafeDeviceHeader = endpoint.cdnSafeDeviceHeader,
                userAgent = userAgent,
                accessToken = accessToken
            )
            val response = try {
                executor.execute(request.build())
            } catch (_: IOException) {
                // A network error on the last endpoint yields false; otherwise the next endpoint
                // is tried.
                if (!hasFallback) return false
                return@forEachIndexed
            }
            if (response.statusCode in 200..299) return true
            // A non-2xx status ends the loop with false unless a fallback remains and the policy
            // allows failing over for that status.
            if (!hasFallback || !GatewayEndpointPolicy.shouldFailOver(response.statusCode)) {
                return false
            }
        }
        return false
    }

    fun applyStandardHeaders(
        requestBuilder: Request.Builder,
        deviceHeaders: Map<String, String>,
        cdnSafeDeviceHeader: Boolean,
        userAgent: String,
        accessToken: String? = null
    ) {
        // header() replaces any earlier value with the same name, so device headers added last
        // override these standard ones when their names match.
        requestBuilder.header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .header("Connection", "close")
            .header("Cache-Control", NO_CACHE)
            .header("Pragma", "no-cache")
        if (accessToken != null) {
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }
        val requestHeaders = if (cdnSafeDeviceHeader) {
            SubscriptionRequestHeaders.toCdnSafe(deviceHeaders)
        } else {
            deviceHeaders
        }
        requestHeaders.forEach { (name, value) -> requestBuilder.header(name, value) }
    }

    private const val NO_CACHE = "no-cache, no-store, max-age=0"
}
