/*
 * Records what a VpnService asks of the device in shared lists and counters on one object: the
 * Builder shadow appends routes, DNS servers and excluded apps and counts establish calls, the
 * Service shadow keeps the underlying networks, and reset puts it all back before a test.
 */
package com.belvetec.ang.testing

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * The device side of a VPN for tests (there is no kernel tun here): consent is granted, and a
 * builder records what the service asks for and establishes a file standing in for the tun
 * interface. Use with `@Config(shadows = [VpnDevice.Builder::class])` and call [reset] first; with
 * [VpnDevice.Service] among the shadows it also records the underlying networks the service sets.
 */
object VpnDevice {
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    /**
     * Counts only establish calls that returned a descriptor; a refused one leaves it unchanged.
     */
    var establishedCount = 0
        private set
    /** When false, establish() returns null as a device that refuses the interface does. */
    var establishes = true
    /** The networks the VPN last said it runs over (null: none named). */
    @Volatile
    var underlyingNetworks: List<Network>? = null

    fun reset() {
        listOf(routes, dnsServers, disallowedApps).forEach { it.clear() }
        establishedCount = 0
        establishes = true
        underlyingNetworks = null
        // prepare then returns null, the platform's answer when no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null)
    }

    @Implements(VpnService::class)
    class Service : ShadowVpnService() {
        @Implementation
        fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
            // toList copies the array, so later changes to the caller's array don't show here; a
            // null argument stays null.
            underlyingNetworks = networks?.toList()
            return true
        }
    }

    @Implements(VpnService.Builder::class)
    class Builder {
        /**
         * Robolectric injects the builder being shadowed, so every recorded call can return it and
         * chained calls keep working.
         */
        @RealObject
        private lateinit var real: VpnService.Builder

        /** The framework's own parses the address with a libcore method the JVM lacks. */
        @Implementation
        fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

        @Implementation
        fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record(routes, "$address/$prefixLength")

        @Implementation
        fun addDnsServer(address: String): VpnService.Builder = record(dnsServers, address)

        @Implementation
        fun addDisallowedApplication(packageName: String): VpnService.Builder = record(disallowedApps, packageName)

        @Implementation
        fun establish(): ParcelFileDescriptor? {
            if (!establishes) return null
            establishedCount++
            val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
        }

        private fun record(into: MutableList<String>, value: String): VpnService.Builder {
            // Locks on VpnDevice itself, so appends from several builders or threads don't
            // interleave.
            synchronized(VpnDevice) { into += value }
            return real
        }
    }
}
