package com.belvetec.ang.testing

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * The device's physical network for tests. Robolectric's default network has no INTERNET
 * capability, so the app finds no usable physical network; [up] gives the active network the
 * capabilities of a validated Wi-Fi network. With `@Config(shadows = [PhysicalNetwork.Resolver::class])`
 * the network's own resolver works: here it is the JVM's, which reads the tests' hosts file.
 */
object PhysicalNetwork {
    fun up() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).apply {
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ).forEach { addCapability(it) }
        }.build()
        // A network made now takes the shadows of the running test (the default one was made before).
        val network = ShadowNetwork.newInstance(shadowOf(connectivity.activeNetwork).netId)
        shadowOf(connectivity).addNetwork(network, connectivity.activeNetworkInfo)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    }

    /** Network.getAllByName calls a libcore method the JVM lacks. */
    @Implements(Network::class)
    class Resolver : ShadowNetwork() {
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }
}
