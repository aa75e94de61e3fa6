package com.belvetec.ang.handler

import java.net.InetSocketAddress
import java.net.Socket

object SpeedtestManager {
    /** Milliseconds a TCP connect to [host]:[port] takes, -1 when it fails or exceeds [timeout] ms. */
    fun socketConnectTime(host: String, port: Int, timeout: Int): Long = try {
        Socket().use { socket ->
            val started = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), timeout)
            (System.nanoTime() - started) / 1_000_000L
        }
    } catch (_: Exception) {
        -1L
    }
}
