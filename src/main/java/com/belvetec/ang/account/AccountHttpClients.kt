/*
 * Chooses the OkHttp client for account calls from a route state that is read through a content
 * provider call on each use. forSubscriptionRecovery sends the Unavailable route to a bootstrap
 * transport and every other route to the shared transport, which reads its route through the same
 * function.
 */
package com.belvetec.ang.account

import android.net.Uri
import com.belvetec.ang.AngApplication
import java.io.IOException
import okhttp3.OkHttpClient

internal object AccountHttpClients {
    private val transport = AccountHttpTransport { readRoute() }

    fun forRequest(base: OkHttpClient): OkHttpClient =
        transport.clientForRequest(base)

    fun forSubscriptionRecovery(
        base: OkHttpClient,
        allowDirectBootstrap: () -> Boolean,
        onDirectBootstrap: () -> Unit
    ): OkHttpClient {
        return when (readRoute()) {
            AccountHttpRoute.Unavailable -> {
                // The callback runs before the bootstrap client is built, on each call that sees
                // the Unavailable route.
                onDirectBootstrap()
                SubscriptionBootstrapTransport.clientForRequest(base) {
                    // The predicate reads the route again whenever it is evaluated, so a direct
                    // bootstrap is refused once a tunnel route appears.
                    allowDirectBootstrap() && readRoute() !is AccountHttpRoute.Tunnel
                }
            }
            is AccountHttpRoute.Tunnel,
            AccountHttpRoute.Direct -> forRequest(base)
        }
    }

    private fun readRoute(): AccountHttpRoute {
        val bundle = try {
            AngApplication.application.contentResolver.call(
                Uri.parse("content://com.fluffytunnel.android.account-vpn-route"),
                "account-route",
                null,
                null
            )
        } catch (e: RuntimeException) {
            throw IOException("Cannot read account VPN transport", e)
        }
        // A null bundle or an unknown state falls to the else branch and raises an IOException. A
        // missing port reads as 0 from getInt.
        return when (bundle?.getString("state")) {
            "proxy" -> {
                val password = bundle.getString("password")
                if (password.isNullOrBlank()) {
                    throw IOException("Account VPN transport omitted proxy credentials")
                }
                AccountHttpRoute.Tunnel(bundle.getInt("port"), password)
            }
            "direct" -> AccountHttpRoute.Direct
            "unavailable" -> AccountHttpRoute.Unavailable
            else -> throw IOException("Account VPN transport response is unavailable")
        }
    }
}
