/*
 * Derives a per-request OkHttp client from a shared base for subscription bootstrap calls, gated
 * by a caller-supplied check. The check runs once here and again inside an interceptor, so a
 * request that starts after permission is withdrawn fails with IOException.
 */
package com.belvetec.ang.account

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object SubscriptionBootstrapTransport {
    @Throws(IOException::class)
    fun clientForRequest(
        base: OkHttpClient,
        allowed: () -> Boolean,
    ): OkHttpClient {
        if (!allowed()) {
            throw IOException("Subscription bootstrap is not permitted")
        }
        // Bypasses any proxy and keeps zero idle connections, so no connection from this client is
        // reused.
        return base.newBuilder()
            .proxy(Proxy.NO_PROXY)
            .proxyAuthenticator(Authenticator.NONE)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
            .addInterceptor(
                Interceptor { chain ->
                    if (!allowed()) {
                        throw IOException("Subscription bootstrap request was superseded")
                    }

                    val request = chain.request()
                    val hasAuthorization =
                        !request.header("Authorization").isNullOrBlank()
                    // Only HTTPS requests carrying a non-blank Authorization header are passed on
                    // to the network.
                    if (!request.url.isHttps || !hasAuthorization) {
                        throw IOException("Subscription bootstrap requires authenticated HTTPS")
                    }

                    chain.proceed(request)
                },
            ).build()
    }
}
