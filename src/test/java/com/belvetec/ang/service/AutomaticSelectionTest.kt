/*
 * Drives automatic selection and manual real ping end to end under Robolectric. Relays are started
 * on StandInServer and imported through a subscription, and each test then waits on the looper
 * while CoreTestService and CoreVpnService run. Every ACTION_UI broadcast is recorded, and the
 * assertions read that list by key. Key 72 carries a measured guid and 73 progress or status text.
 * Key 75 carries a winner's guid, and 74 carries the end with a code: "0" for success, "-3" for a
 * cancelled selection and "-1" for a cancelled manual run.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.testing.PhysicalNetwork
import com.belvetec.ang.testing.RealElapsedClock
import com.belvetec.ang.testing.StartedServices
import com.belvetec.ang.testing.VpnDevice
import com.belvetec.ang.testing.freeSocksPort
import com.belvetec.ang.testing.idleUntil
import com.belvetec.ang.util.MessageUtil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * Server measurement and automatic selection as the app runs them: requests through the coordinator
 * or MessageUtil, CoreTestService and its workers measuring through per-probe engine cores and the
 * stand-in relays, the winner connected in CoreVpnService on the device stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnDevice.Builder::class, RealElapsedClock::class])
class AutomaticSelectionTest {
    /**
     * One recorded broadcast; requestId is null for a manual run.
     */
    private data class Ui(val key: Int, val content: String, val requestId: String?)

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val ui = mutableListOf<Ui>()
    /**
     * Computed on each read, so it reflects services started or destroyed since the last read.
     */
    private val services get() = listOfNotNull(
        StartedServices.running(CoreTestService::class.java), StartedServices.running(CoreVpnService::class.java))
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The content extra is turned into text whatever its type, so a missing extra reads as
            // "null".
            ui += Ui(intent.getIntExtra(MessageUtil.EXTRA_KEY, 0), intent.extras?.get(MessageUtil.EXTRA_CONTENT).toString(),
                intent.getStringExtra(MessageUtil.EXTRA_AUTO_SELECTION_REQUEST_ID))
        }
    }

    @Before
    fun setUp() {
        StandInServer.start()
        StandInServer.reset()
        VpnDevice.reset()
        PhysicalNetwork.up()
        // The VPN's own inbounds on ports no other checkout's tests use at the same time.
        MmkvManager.encodeSettings("pref_socks_port", freeSocksPort().toString())
        // Registered before anything runs, so a test's first broadcast is caught; not exported, so
        // only the app's own broadcasts arrive.
        app.registerReceiver(receiver, IntentFilter(MessageUtil.ACTION_UI), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        StartedServices.destroyAll()
        StandInServer.reset()
    }

    /** Relays named by node (the Netherlands unless given) imported through a subscription; guid by node. */
    private fun relays(vararg specs: Triple<String, Long, Long>): Map<String, String> {
        // A negative connect delay marks the relay down and is clamped to zero; a node whose name
        // begins with "DE" is placed in Germany.
        specs.forEach { (node, connectDelay, chunkDelay) ->
            val country = if (node.startsWith("DE")) "Germany" else "Netherlands"
            StandInServer.relay(maxOf(0L, connectDelay), chunkDelay, "$node | $country | Standard").down = connectDelay < 0
        }
        // Stored as subscription "sub", whose address StandInServer serves; updateConfigViaSub
        // fetches it and fills the server list read below.
        MmkvManager.encodeSubscription("sub", SubscriptionItem("Mine", "https://updates.example/sub/plain"))
        MmkvManager.encodeSettings("cache_subscription_id", "sub")
        AngConfigManager.updateConfigViaSub(SubscriptionCache("sub", MmkvManager.decodeSubscription("sub")!!))
        // Keyed by the remark up to " |", so guids are looked up as "NL1" and so on.
        return MmkvManager.decodeServerList("sub").associateBy { MmkvManager.decodeServerConfig(it)!!.remarks.substringBefore(" |") }
    }

    /** Lets the app run, its services started and stopped, with the main looper's clock moving 20 ms a round. */
    private fun runUntil(done: () -> Boolean) = idleUntil("the selection", Duration.ofMillis(20)) {
        // Each round lets pending starts and stops of both services take effect before the
        // condition is read.
        StartedServices.settle(CoreTestService::class.java, CoreVpnService::class.java)
        done()
    }

    /**
     * Null means the server was never measured; -1 marks a failed measurement, as the manual ping
     * test shows.
     */
    private fun delay(guid: String) = MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis

    /**
     * Winner guids in the order they were announced.
     */
    private fun winners() = ui.filter { it.key == 75 }.map { it.content }

    /** Connects as the power button and the tile do, once the previous selection's claim is released. */
    private fun connect(): String {
        // The coordinator may refuse while an earlier selection still holds its claim, so it is
        // asked again each round until it starts one.
        runUntil { QuickSettingsConnectionCoordinator.connect(app) == QuickSettingsConnectionResult.AutomaticSelectionStarted }
        // Read right after the start, while the selection runs; the id is cleared when the
        // selection ends.
        return MmkvManager.getAutoSelectionRequestId()!!
    }

    /**
     * NL1 downloads slowly, NL2 (down at first) fast; DE1, fastest, is another country. A selection
     * over the Netherlands runs until its winner (74); the guids by name and the request id.
     */
    private fun selectInTheNetherlandsWhileNl2IsDown(): Pair<Map<String, String>, String> {
        val guid = relays(Triple("NL1", 0L, 60L), Triple("NL2", 0L, 0L), Triple("DE1", 0L, 0L))
        // The second relay created, NL2, goes down after the import, so it is listed but does not
        // answer.
        StandInServer.relays[1].down = true
        // Limits the selection to the Netherlands, so DE1 is never measured even though it is the
        // fastest.
        MmkvManager.encodeSettings("pref_auto_selection_country_id", "country:NETHERLANDS")
        val requestId = connect()
        // Returns once the selection has ended, whatever its result.
        runUntil { ui.any { it.key == 74 } }
        return guid to requestId
    }

    /**
     * Automatic selection over the chosen country: the first server to answer carries the VPN until
     * the download ranking has chosen; the winner is cached for the network, reported with the
     * request id, and next time started first, though another answers sooner, until a faster one
     * takes over.
     */
    @Test
    fun automaticSelectionConnectsTheFastestOfTheCountryAndRemembersIt() {
        val (guid, requestId) = selectInTheNetherlandsWhileNl2IsDown()
        val (nl1, nl2) = guid.getValue("NL1") to guid.getValue("NL2")

        // NL1 is announced twice: first as the first server to answer, then as the download
        // winner, since NL2 is down and DE1 lies outside the country.
        assertEquals(listOf(nl1, nl1), winners())
        // On failure the message prints everything recorded.
        assertTrue(ui.toString(), ui.filter { it.key in 73..75 }.all { it.requestId == requestId })
        assertEquals(Ui(74, "0", requestId), ui.last())
        assertEquals(nl1, CoreServiceManager.getRunningServerGuid())
        // The request id and the in-progress flag are both cleared at the end.
        assertTrue(MmkvManager.getAutoSelectionRequestId() == null && !MmkvManager.isAutoSelectionInProgress())
        assertTrue(delay(nl1)!! > 0L)
        assertNull(delay(guid.getValue("DE1")))
        // The cache and the last successful server are keyed by network type, here "wifi".
        val cached = MmkvManager.getAutoSelectionCache("wifi")!!
        assertEquals(nl1, cached.guid)
        assertTrue(cached.medianLatencyMillis > 0L && cached.transferBytes == 65_536)
        assertEquals(nl1, MmkvManager.getLastSuccessfulServer("wifi"))
        assertTrue(SpeedHistoryStore.load("wifi").score(nl1, System.currentTimeMillis())!! > 0L)

        assertTrue(CoreServiceManager.stopVService(app))
        // Both must be false before the next connect, so it does not meet the old services.
        runUntil { !CoreServiceManager.isRunning() && services.isEmpty() }
        // NL2 answers from now on.
        StandInServer.relays[1].down = false
        ui.clear()
        val next = connect()
        runUntil { ui.any { it.key == 74 } }
        // The cached NL1 starts first even though NL2 may answer sooner; NL2 then wins the
        // download and takes over.
        assertEquals(listOf(nl1, nl2), winners())
        assertEquals(Ui(74, "0", next), ui.last())
        assertEquals(nl2, CoreServiceManager.getRunningServerGuid())
        // The server that took over also becomes the selected server.
        assertEquals(nl2, MmkvManager.getSelectServer())
        assertEquals(nl2, MmkvManager.getLastSuccessfulServer("wifi"))
    }

    /**
     * A winner too little faster than the server the VPN runs on leaves the VPN there: that server,
     * not the cached winner, is the network's last successful one.
     */
    @Test
    fun theServerKeptOverASlightlyFasterWinnerIsTheLastSuccessful() {
        // NL1 answers first and carries the VPN; NL2 answers late, then downloads a little faster.
        val guid = relays(Triple("NL1", 0L, 120L), Triple("NL2", 1_200L, 70L))
        // NL2 takes 1.2 s to connect, so NL1 is announced first.
        connect()
        runUntil { ui.any { it.key == 75 } }
        // Once NL1 is announced, NL2 connects at once and its 70 ms chunk delay, against NL1's 120
        // ms, makes its download a little faster.
        StandInServer.relays[1].connectDelayMillis = 0L
        runUntil { ui.any { it.key == 74 } }

        assertEquals(listOf(guid.getValue("NL1"), guid.getValue("NL1")), winners())
        // NL2 wins the ranking and is cached, yet the VPN stays on NL1, which is recorded as the
        // last successful server.
        assertEquals(guid.getValue("NL2"), MmkvManager.getAutoSelectionCache("wifi")!!.guid)
        assertEquals(guid.getValue("NL1"), MmkvManager.getLastSuccessfulServer("wifi"))
    }

    /**
     * The download winner is watched until it runs verified; one that does not within 7 s gives way
     * to the next server of the ranking.
     */
    @Test
    fun anUnsettledWinnerGivesWayToTheNextRanked() {
        // As above: NL1, chosen while NL2 was down, starts first and NL2 takes over from it.
        val guid = selectInTheNetherlandsWhileNl2IsDown().first
        val (nl1, nl2) = guid.getValue("NL1") to guid.getValue("NL2")
        assertTrue(CoreServiceManager.stopVService(app))
        runUntil { !CoreServiceManager.isRunning() && services.isEmpty() }
        StandInServer.relays[1].down = false
        ui.clear()
        val requestId = connect()
        // Waits until the cached NL1 and then NL2 have been announced.
        runUntil { winners().size == 2 }
        assertEquals(listOf(nl1, nl2), winners())

        // Something else runs in its place, so NL2 never settles.
        MmkvManager.setSelectServer(guid.getValue("DE1"))
        // The reload runs DE1, so NL2 can never become verified.
        assertTrue(CoreServiceManager.reloadVService(app))
        val switchedAt = System.currentTimeMillis()
        runUntil { ui.any { it.key == 74 } }
        // The fall back to the next ranked server waits out the watch, so at least 6 s pass after
        // the switch.
        assertTrue(System.currentTimeMillis() - switchedAt >= 6_000L)
        assertEquals(Ui(74, "0", requestId), ui.last())
        // NL1 is next in the ranking and takes over.
        assertEquals(nl1, CoreServiceManager.getRunningServerGuid())
    }

    /** Manual real ping: every server's delay is stored and reported, with progress and completion. */
    @Test
    fun manualRealPingMeasuresEveryServer() {
        // NL2 answers after 300 ms and NL3 is down.
        val guid = relays(Triple("NL1", 0L, 0L), Triple("NL2", 300L, 0L), Triple("NL3", -1L, 0L))
        // Message 7 with a subscription id measures every server of that subscription.
        assertTrue(MessageUtil.sendMsg2TestService(app, TestServiceMessage(7, "sub")))
        runUntil { ui.any { it.key == 74 } }

        // NL1 has no connect delay, so its delay stays under NL2's 300 ms.
        assertTrue("${delay(guid.getValue("NL1"))}", delay(guid.getValue("NL1"))!! in 1L until 300L)
        assertTrue(delay(guid.getValue("NL2"))!! >= 300L)
        // A failed server is stored as -1.
        assertEquals(-1L, delay(guid.getValue("NL3")))
        // Each guid is reported once under key 72, in any order.
        assertEquals(guid.values.toSet(), ui.filter { it.key == 72 }.map { it.content }.toSet())
        // Progress counts finished servers out of all three.
        assertEquals(listOf("1 / 3", "2 / 3", "3 / 3"), ui.filter { it.key == 73 }.map { it.content })
        assertEquals(Ui(74, "0", null), ui.last())
        // The test service has to end before the worker below runs on its own.
        runUntil { services.isEmpty() }

        // A round longer than the selection budget (45 s in the app, 1 s here) still measures
        // the server queued past it, one at a time behind NL2, now slower than that budget.
        StandInServer.relays.first { it.remarks.startsWith("NL2") }.connectDelayMillis = 1_500L
        // One-second limits replace the app's, so NL2's 1.5 s connect outlasts them.
        val short = AutoSelectionTunings.current(null)
            .copy(candidateTimeoutMillis = 1_000L, initialRoundTimeoutMillis = 1_000L, selectionTimeoutMillis = 1_000L)
        val results = java.util.concurrent.LinkedBlockingQueue<RealPingEvent>()
        // A worker built directly, with NL2 queued ahead of NL1 and its events collected in the
        // queue.
        RealPingWorkerService(app, listOf(guid.getValue("NL2"), guid.getValue("NL1")), 1, tuning = short) { results += it }.start()
        // Each poll waits up to 10 s; a null ends the sequence, and first then throws if NL1 was
        // never reported.
        val late = generateSequence { results.poll(10, java.util.concurrent.TimeUnit.SECONDS) }
            .filterIsInstance<RealPingEvent.Result>().first { it.guid == guid.getValue("NL1") }
        assertTrue("$late", late.delayMillis > 0L)
    }

    /**
     * Cancels: from the screen while a VPN runs that was up before the request (it is kept), by the
     * user's VPN stop (the VPN stops), and key 71 for a manual measurement (its worker ends with -1).
     */
    @Test
    fun cancelStopsTheWorkerAndKeepsOrStopsTheVpnAsDecided() {
        // NL2 answers only after 3 s, so each measurement is still under way when it is cancelled.
        val guid = relays(Triple("NL1", 0L, 0L), Triple("NL2", 3_000L, 0L))
        // The VPN runs on NL1 before the request, which is why cancelling the selection keeps it.
        val nl1 = guid.getValue("NL1")
        assertTrue(CoreServiceManager.startVService(app, nl1))
        runUntil { CoreServiceManager.isConnectionReadyForUi() }

        val kept = connect()
        // The cancel is sent only once the automatic connect is active.
        runUntil { CoreTestService.isAutomaticConnectActive() }
        QuickSettingsConnectionCoordinator.cancelAutomaticSelection(app)
        runUntil { ui.any { it.key == 74 } }
        // The cancelled selection ends with "-3" and its own request id.
        assertEquals(Ui(74, "-3", kept), ui.last())
        assertFalse(CoreTestService.isAutomaticConnectActive())
        assertNull(MmkvManager.getAutoSelectionRequestId())
        assertEquals(nl1, CoreServiceManager.getRunningServerGuid())

        ui.clear()
        val stopped = connect()
        runUntil { CoreTestService.isAutomaticConnectActive() }
        // The user's stop ends the selection as well as the VPN.
        assertTrue(CoreServiceManager.stopVService(app))
        runUntil { services.isEmpty() }
        // Only the end message arrives, with no winner.
        assertEquals(listOf(Ui(74, "-3", stopped)), ui.filter { it.key in 74..75 })
        assertFalse(CoreServiceManager.isRunning())

        ui.clear()
        assertTrue(MessageUtil.sendMsg2TestService(app, TestServiceMessage(7, "sub")))
        // NL1 reports at once, and NL2 still has 3 s to go when message 71 cancels the run.
        runUntil { ui.any { it.key == 72 } }
        assertTrue(MessageUtil.sendMsg2TestService(app, TestServiceMessage(71)))
        runUntil { services.isEmpty() && ui.any { it.key == 74 } }
        assertEquals(Ui(74, "-1", null), ui.last())
        // Only NL1 was measured, and NL2 has no stored delay.
        assertEquals(listOf(nl1), ui.filter { it.key == 72 }.map { it.content })
        assertNull(delay(guid.getValue("NL2")))
    }

    /**
     * A pass with no working server refreshes the subscription of the failed servers and measures
     * again at once; when that fails too and no refresh is due yet, it retries after the backoff.
     */
    @Test
    fun failedPassRefreshesTheFailedServersThenRetriesWithBackoff() {
        // NL1 is down, so the first pass finds no working server.
        relays(Triple("NL1", -1L, 0L))
        // Listed by the subscription only from now on, and down until the retry.
        val nl2 = StandInServer.relay(0L, 0L, "NL2 | Netherlands | Standard").apply { down = true }
        val requestId = connect()
        // The retry text for a one-second backoff.
        val retry = app.getString(R.string.vpn_retry_in_seconds, 1L)
        runUntil { ui.any { it.content == retry } }
        nl2.down = false
        runUntil { ui.any { it.key == 74 } }

        val refreshing = app.getString(R.string.vpn_refreshing_failed_servers)
        // Two refreshes come first, then the retry with backoff.
        assertEquals(listOf(refreshing, refreshing, retry), ui.filter { it.key == 73 }.map { it.content })
        // Counts every fetch since the reset, the import in relays included.
        assertEquals(2, StandInServer.received.count { it.path == "/sub/plain" })
        // NL2 has a guid only after a refresh listed it, and that entry is the one that runs.
        val refreshed = MmkvManager.decodeServerList("sub").first { MmkvManager.decodeServerConfig(it)!!.remarks.startsWith("NL2") }
        assertEquals(refreshed, CoreServiceManager.getRunningServerGuid())
        assertEquals(Ui(74, "0", requestId), ui.last())
    }

    /**
     * With no usable network the selection waits and resumes once one appears; when the network
     * changes during the pass, it measures again on the new one, whose type keys the cache.
     */
    @Test
    fun selectionWaitsForANetworkAndFollowsItsChange() {
        // NL1 answers after 1 s, so the first pass is still measuring when the network changes.
        val nl1 = relays(Triple("NL1", 1_000L, 0L)).getValue("NL1")
        // A Wi-Fi without internet leaves no usable network, so the selection waits.
        PhysicalNetwork.set(connectivity.activeNetwork!!, NetworkCapabilities.TRANSPORT_WIFI, internet = false)
        val requestId = connect()
        runUntil { ui.isNotEmpty() }
        assertEquals(Ui(73, app.getString(R.string.vpn_waiting_for_network), requestId), ui.last())

        // Changes the active network's transport and delivers onCapabilitiesChanged to every
        // registered callback.
        fun networkEvent(transport: Int) {
            val network = connectivity.activeNetwork!!
            PhysicalNetwork.set(network, transport)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!) }
        }
        // A Wi-Fi with internet lets the waiting selection resume.
        networkEvent(NetworkCapabilities.TRANSPORT_WIFI)
        val resumedAt = System.currentTimeMillis()
        // After more than 400 ms the first pass is still waiting on NL1's 1 s connect.
        runUntil { System.currentTimeMillis() - resumedAt > 400L }
        // Switching to cellular mid-pass makes the selection measure again on the new network.
        networkEvent(NetworkCapabilities.TRANSPORT_CELLULAR)
        runUntil { ui.any { it.key == 74 } }

        assertEquals(Ui(74, "0", requestId), ui.last())
        assertEquals(listOf(nl1, nl1), winners())
        // The cache follows the network the winner was measured on: there is a cellular entry and
        // nothing for Wi-Fi.
        assertEquals(nl1, MmkvManager.getAutoSelectionCache("cellular")!!.guid)
        assertNull(MmkvManager.getAutoSelectionCache("wifi"))
    }
}
