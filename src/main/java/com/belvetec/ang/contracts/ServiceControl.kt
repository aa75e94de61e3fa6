package com.belvetec.ang.contracts

import android.app.Service
import android.net.Network

/**
 * Essential interface for segregated service / VPN control.
 */
interface ServiceControl {
    val service: Service
    val isTransportActive: Boolean
    fun startService()
    fun stopService()
    /**
     * The socket arrives as an integer handle; the result reports whether protection succeeded.
     */
    fun vpnProtect(socket: Int): Boolean

    /**
     * Reports the underlying (non-tunnel) networks this service is using.
     * Returns false by default.
     */
    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean = false
}
