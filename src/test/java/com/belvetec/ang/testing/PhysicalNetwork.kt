/*
 * Gives tests a connectivity state the app accepts as a usable network: up() registers a fresh
 * network beside the active one and marks it Wi-Fi, set() rewrites any network's capabilities and
 * flushes the callbacks, and Resolver moves name lookups onto the JVM.
 */
package com.belvetec.ang.testing

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/**
 * The device's physical network for tests. Robolectric's default network has no INTERNET
 * capability, so the app finds no usable physical network; [up] gives the active network the
 * capabilities of a validated Wi-Fi network, and [set] changes a network as the device reports it.
 * With `@Config(shadows = [PhysicalNetwork.Resolver::class])` the network's own resolver works: here
 * it is the JVM's, which reads the tests' hosts file.
 */
object PhysicalNetwork {
    /**
     * A getter reads the service on each use, so it always belongs to the current test's
     * application rather than one kept from an earlier test.
     */
    private val connectivity
        get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    fun up() {
        // A network made now takes the shadows of the running test (the default one was made before).
        val network = ShadowNetwork.newInstance(shadowOf(connectivity.activeNetwork).netId)
        // Registers the new network with the active network's NetworkInfo, so both report the same
        // type and state.
        shadowOf(connectivity).addNetwork(network, connectivity.activeNetworkInfo)
        set(network, NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Gives [network] the capabilities of a physical network of [transport] (not VCN-managed, validated
     * while it has internet), as the network callbacks then report them.
     */
    fun set(network: Network, transport: Int, internet: Boolean = true, suspended: Boolean = false) {
        val capabilities = NetworkCapabilities.Builder().addTransportType(transport).apply {
            // listOfNotNull drops the capabilities switched off: internet=false leaves out
            // INTERNET and VALIDATED, suspended=true leaves out NOT_SUSPENDED; NOT_RESTRICTED,
            // NOT_VPN and NOT_VCN_MANAGED are always added.
            listOfNotNull(
                NetworkCapabilities.NET_CAPABILITY_INTERNET.takeIf { internet },
                NetworkCapabilities.NET_CAPABILITY_VALIDATED.takeIf { internet },
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED.takeUnless { suspended }
            ).forEach { addCapability(it) }
        }.build()
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Runs the main looper so callbacks the app registered receive the new capabilities before
        // set returns.
        ShadowLooper.idleMainLooper()
    }

    /** Network.getAllByName calls a libcore method the JVM lacks. */
    @Implements(Network::class)
    class Resolver : ShadowNetwork() {
        /**
         * Delegates to InetAddress.getAllByName, so lookups follow the JVM's resolver and a failed
         * one surfaces as its UnknownHostException.
         */
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }
}
