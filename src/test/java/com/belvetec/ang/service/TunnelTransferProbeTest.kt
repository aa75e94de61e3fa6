package com.belvetec.ang.service

import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.testing.RealElapsedClock
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealElapsedClock::class])
class TunnelTransferProbeTest {
    /**
     * A probe session starts its own engine core for a stored profile and measures latency and a
     * ranged transfer through the profile's server; a slower server measures slower, a down one fails.
     */
    @Test
    fun sessionsMeasureThroughTheEngineAndTheServers() {
        val context = RuntimeEnvironment.getApplication()
        MMKV.initialize(context)
        StandInServer.start()
        CoreNativeManager.initCoreEnv(context)
        val relays = listOf(StandInServer.relay(connectDelayMillis = 5L), StandInServer.relay(connectDelayMillis = 400L), StandInServer.relay())
        relays[2].down = true
        try {
            val results = relays.mapIndexed { index, relay ->
                val guid = "relay-$index"
                MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(VlessFmt.parse("vless://id@127.0.0.1:${relay.port}?security=none#R$index")!!))
                TunnelTransferProbe.open(context, guid)!!.use { session ->
                    session.measureLatency("https://edge.probe-host.example/probe/204", 5_000L) to
                        session.measureTransfer("https://edge.probe-host.example/probe/256k.bin", 65_536, 262_144)
                }
            }
            val (fast, slow, down) = results
            assertEquals(65_536L, fast.second!!.bytes)
            assertEquals(65_536L, slow.second!!.bytes)
            assertTrue("${fast.first} < ${slow.first}", slow.first!! >= 400L && fast.first!! < slow.first!!)
            assertNull(down.first)
            assertNull(down.second)
        } finally {
            relays.forEach { it.close() }
        }
    }
}
