package com.belvetec.ang

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ProbePlumbingTest {
    /**
     * The probe host resolves through the build's hosts file, its certificate is trusted through the
     * build's trust store, and a VPN relay carries the TLS connection with HTTP CONNECT: the footing of
     * every measurement test.
     */
    @Test
    fun probeEndpointsAnswerThroughRelay() {
        StandInServer.start()
        StandInServer.relay(connectDelayMillis = 5L).use { relay ->
            val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", relay.port))).build()
            client.newCall(Request.Builder().url("https://edge.probe-host.example/probe/204").build()).execute().use {
                assertEquals(204, it.code)
            }
            val ranged = Request.Builder().url("https://edge.probe-host.example/probe/256k.bin").header("Range", "bytes=0-65535").build()
            client.newCall(ranged).execute().use {
                assertEquals(206, it.code)
                assertEquals("bytes 0-65535/262144", it.header("Content-Range"))
                assertEquals(65536, it.body.bytes().size)
            }
        }
    }
}
