package com.belvetec.ang.service

import android.app.Service
import android.os.Looper
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.DownloadSpeedSelection.Result
import com.belvetec.ang.testing.VpnDevice
import com.belvetec.ang.testing.freeSocksPort
import com.belvetec.ang.util.JsonUtil
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The rules automatic selection rests on: the winner and its fallbacks, switching, and the fallback order when connecting. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnDevice.Builder::class])
class SelectionRulesTest {
    private val services = mutableListOf<ServiceController<out Service>>()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /** A node with mostly failures must confirm; fallbacks follow the ranking without such nodes; a switch needs both gains. */
    @Test
    fun winnerChoiceAndSwitch() = runBlocking {
        assertTrue(TransportReliabilityPolicy.needsConfirmation(listOf(false, true, false)))
        assertFalse(TransportReliabilityPolicy.needsConfirmation(listOf(false, false)))
        val ranking = listOf(Result("a", 900), Result("b", 800), Result("c", 700), Result("d", 600), Result("e", 500), Result("f", 400))
        val confirmed = mutableListOf<String>()
        val choice = RankedWinnerPolicy.choose(ranking, { it == "a" || it == "c" }, { confirmed += it; false })!!
        assertEquals("b", choice.winner.guid)
        assertEquals(listOf("a"), confirmed)
        assertEquals(listOf("d", "e", "f"), choice.fallbackGuids)
        assertNull(RankedWinnerPolicy.choose(ranking.take(1), { true }, { false }))

        assertTrue(DownloadSwitchPolicy.shouldSwitch("a", 100_000, "b", 400_000, 30, 250_000))
        assertFalse(DownloadSwitchPolicy.shouldSwitch("a", 100_000, "b", 340_000, 30, 250_000))
        assertFalse(DownloadSwitchPolicy.shouldSwitch("a", 1_000_000, "b", 1_280_000, 30, 250_000))
        assertFalse(DownloadSwitchPolicy.shouldSwitch("b", 100_000, "b", 900_000, 30, 250_000))
    }

    /**
     * The winner and then its fallbacks are started in rank order until one connects; a server that
     * never settles as the running one gives way to the next fallback once the 7 s watch runs out.
     */
    @Test
    fun rankFallbacksConnectInOrderAndAnUnsettledServerGivesWay() {
        val app = RuntimeEnvironment.getApplication()
        VpnDevice.reset()
        MmkvManager.encodeSettings("pref_socks_port", freeSocksPort().toString())
        val (nl1, nl2, other) = listOf("nl1", "nl2", "other").onEach { guid ->
            MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(VlessFmt.parse("vless://id@127.0.0.1:9?security=none#$guid")!!))
        }
        val requestId = MmkvManager.tryBeginAutoSelectionRequest()!!
        assertTrue(CoreServiceManager.prepareVpnServiceForBackgroundConnect(app, requestId))
        val started = shadowOf(app).nextStartedService
        services += Robolectric.buildService(CoreVpnService::class.java, started).create().startCommand(0, 1)
        val selection = Robolectric.buildService(CoreTestService::class.java).create().also { services += it }.get()
        selection.autoConnectRunning = true
        selection.activeAutomaticRequestId = requestId
        val generation = selection.selectionNetworkTracker.start(AutoSelectionNetworkKey(1L, "wifi"))
        val state = CoreTestService.AutoConnectState(null, NetworkMonitor.PhysicalNetworkType.WIFI, "",
            AutoSelectionTunings.current(NetworkMonitor.PhysicalNetworkType.WIFI), false, 1)
        state.rankFallbacks.addAll(listOf("gone", nl1, nl2))
        val message = TestServiceMessage(7, "", emptyList(), true, 0, "", requestId)

        assertEquals(nl1, selection.connectWithRankFallback(message, state, "missing", generation))
        assertEquals(nl1, CoreServiceManager.getRunningServerGuid())
        assertEquals(setOf("missing", "gone"), selection.invalidCandidateGuids)
        assertEquals(listOf(nl2), state.rankFallbacks.toList())

        // Something else runs in its place, so nl1 never settles.
        MmkvManager.setSelectServer(other)
        assertTrue(CoreServiceManager.reloadVService(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_500))
        assertNotNull(state.rankWatch)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertNull(state.rankWatch)
        assertEquals(nl2, CoreServiceManager.getRunningServerGuid())
        assertTrue(state.connected && state.rankFallbacks.isEmpty())
    }
}
