/*
 * Builds a per-request OkHttpClient from a base client, setting its proxy, proxy authenticator and
 * a shared connection pool from the route read on each call. When the route differs from the last
 * one seen, the pool is emptied and replaced before anything else, so even a switch to Unavailable
 * or to a bad port drops old connections before the throw. The method is synchronized, so the
 * route comparison and pool swap happen together.
 */
package com.belvetec.ang.account

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.OkHttpClient

/**
 * Binds one selected [OkHttpClient] to one immutable route per request.
 * A route change invalidates connections created for the previous transport.
 */
internal class AccountHttpTransport(
    private val routeProvider: () -> AccountHttpRoute,
) {
    private var previousRoute: AccountHttpRoute? = null
    private var connectionPool = ConnectionPool()

    @Throws(IOException::class)
    @Synchronized
    fun clientForRequest(base: OkHttpClient): OkHttpClient {
        val route = routeProvider()
        // Tunnels compare by port and password, so a changed password alone also resets the pool.
        if (route != previousRoute) {
            connectionPool.evictAll()
            connectionPool = ConnectionPool()
            previousRoute = route
        }

        val proxy = when (route) {
            AccountHttpRoute.Direct -> Proxy.NO_PROXY
            is AccountHttpRoute.Tunnel -> {
                if (route.port !in 1..65_535) {
                    throw IOException("Invalid account VPN proxy endpoint")
                }
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", route.port))
            }
            AccountHttpRoute.Unavailable -> throw IOException("Account VPN transport is not ready")
        }

        val proxyAuthenticator = if (route is AccountHttpRoute.Tunnel && route.password != null) {
            val credential = Credentials.basic("fluffy-account", route.password)
            Authenticator { _, response ->
                if (response.request.header("Proxy-Authorization") != null) {
                    null
                } else {
                    response.request.newBuilder()
                        .header("Proxy-Authorization", credential)
                        .build()
                }
            }
        } else {
            Authenticator.NONE
        }

        return base.newBuilder()
            .proxy(proxy)
            .proxyAuthenticator(proxyAuthenticator)
            .connectionPool(connectionPool)
            .build()
    }
}
