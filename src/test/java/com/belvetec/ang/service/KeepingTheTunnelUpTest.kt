/*
 * Runs a connected VPN under Robolectric, with shadows for the VPN device and native threads, then
 * disturbs it. The reaction is checked through core-start broadcasts (key 31), stop broadcasts
 * (key 32), the device's underlying networks and RecoveryJournal lines. Two relays serve the
 * locations "nl" and "de", and setUp clears the journal, stores both and selects "nl" with
 * automatic selection off. Each test then changes networks, relays, clocks or settings and waits
 * on the looper. waitFor never moves the looper's clock, so backoffs elapse only when a test
 * advances it.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.testing.NativeThreads
import com.belvetec.ang.testing.PhysicalNetwork
import com.belvetec.ang.testing.StartedServices
import com.belvetec.ang.testing.VpnDevice
import com.belvetec.ang.testing.freeSocksPort
import com.belvetec.ang.testing.idleUntil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.RecoveryJournal
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock
import standin.StandInDns
import standin.StandInServer

/**
 * Keeping the tunnel up while it runs: network handover, the HEV worker's recovery, the core's
 * health check and wake from a long sleep, each seen in what the VPN does and in the recovery journal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnDevice.Builder::class, VpnDevice.Service::class, NativeThreads::class])
class KeepingTheTunnelUpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Created with each test instance: relays[0] backs "nl" and relays[1] backs "de", and tearDown
     * closes both.
     */
    private val relays = listOf(StandInServer.relay(), StandInServer.relay())
    private lateinit var wifi: Network

    @Before
    fun chooseLocation() {
        StandInServer.start()
        VpnDevice.reset()
        PhysicalNetwork.up()
        // The Wi-Fi that PhysicalNetwork.up brings up, kept for later transport changes.
        wifi = connectivity.activeNetwork!!
        RecoveryJournal.clear()
        // A free SOCKS port for the VPN's inbound.
        MmkvManager.encodeSettings("pref_socks_port", freeSocksPort().toString())
        store(systemDns = false)
        // Off by default; the automatic tests switch it on themselves.
        MmkvManager.setAutomaticServerSelection(false)
        MmkvManager.setSelectServer("nl")
    }

    @After
    fun endServices() {
        // Also cleared here, so a test that fails before clearing it does not shorten later
        // workers.
        System.clearProperty(HEV_WORKER_LIFETIME)
        StartedServices.destroyAll()
        relays.forEach { it.close() }
    }

    /** The locations "nl" and "de" on the two relays; [systemDns] marks "nl" as resolved by the network's own DNS. */
    private fun store(systemDns: Boolean, host: String = "127.0.0.1") {
        listOf("nl", "de").forEachIndexed { index, guid ->
            val profile = VlessFmt.parse("vless://id@$host:${relays[index].port}?security=none#${relays[index].remarks}")!!
            // Only "nl" may use the network's DNS; each profile points at its relay's port and
            // carries that relay's remarks.
            profile.useSystemDnsForEndpoint = systemDns && index == 0
            MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(profile))
        }
        // Replaces the "servers" list with both guids, so a later store call rewrites the same
        // entries.
        MmkvManager.commitServerListReplacement("servers", listOf("nl", "de"), emptySet(), null, null, null)
    }

    private fun connect() {
        assertTrue(CoreServiceManager.startVService(app, MmkvManager.getSelectServer()!!))
        // Lets the service start take effect before isRunning is read.
        StartedServices.settle(CoreVpnService::class.java)
        assertTrue(CoreServiceManager.isRunning())
    }

    /** Waits with the looper's clock standing still: the backoffs run on it, and a test moves it itself. */
    private fun waitFor(what: String, condition: () -> Boolean) = idleUntil(what, Duration.ZERO, condition)

    private fun verified() = waitFor("verified") { CoreServiceManager.isConnectionReadyForUi() }

    /** Nothing more happens for a while (longer than the handover debounce). */
    private fun quiet() = repeat(12) { Thread.sleep(50); ShadowLooper.idleMainLooper() }

    /**
     * Counts lines that contain the given text after " event=", so a partial entry also matches
     * longer lines.
     */
    private fun journal(entry: String) = RecoveryJournal.readLines().count { " event=$entry" in it }

    private fun uiMessages(key: Int) = shadowOf(app).broadcastIntents.count {
        it.action == MessageUtil.ACTION_UI && it.getIntExtra(MessageUtil.EXTRA_KEY, 0) == key
    }

    /** Core starts (and reloads) as the UI hears of them. */
    private fun coreStarts() = uiMessages(31)

    /** A cellular network beside the Wi-Fi, both as the network callbacks report them. */
    private fun cellular(): Network = ShadowNetwork.newInstance(100).also {
        // Network 100 is added beside the Wi-Fi, and both get their transports so the callbacks
        // see two networks.
        shadowOf(connectivity).addNetwork(it, connectivity.activeNetworkInfo)
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI)
        PhysicalNetwork.set(it, NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    @Test
    fun networkHandoverReloadsOnceAndALossWaits() {
        // A server the old network's DNS resolved cannot keep its core across networks.
        store(systemDns = true)
        connect()
        verified()
        // The device's underlying network follows the active one.
        assertEquals(listOf(wifi), VpnDevice.underlyingNetworks)
        val starts = coreStarts()
        val cell = cellular()
        // Wi-Fi drops and comes back within the debounce: one handover, one reload.
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI, internet = false)
        // The underlying network moves to cellular at once, before any reload.
        assertEquals(listOf(cell), VpnDevice.underlyingNetworks)
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI)
        // The reload comes only after the debounce, and only once.
        waitFor("handover reload") { coreStarts() == starts + 1 }
        quiet()
        assertEquals(starts + 1, coreStarts())
        assertEquals(1, journal("NETWORK_AVAILABLE automatic=false network_available=true"))
        assertEquals(1, journal("RECOVERY_STARTED automatic=false network_available=true"))

        // Every network gone: the core stays and waits; the next network hands over.
        verified()
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI, internet = false)
        PhysicalNetwork.set(cell, NetworkCapabilities.TRANSPORT_CELLULAR, internet = false)
        quiet()
        // Losing both networks logs one NETWORK_LOST and clears the underlying networks, without a
        // core start.
        assertEquals(1, journal("NETWORK_LOST reason=NO_NETWORK"))
        assertEquals(null, VpnDevice.underlyingNetworks)
        assertEquals(starts + 1, coreStarts())
        // From here "nl" no longer uses the network's DNS, so the reload on cellular builds a core
        // that later networks can keep.
        store(systemDns = false)
        PhysicalNetwork.set(cell, NetworkCapabilities.TRANSPORT_CELLULAR)
        waitFor("reload on the new network") { coreStarts() == starts + 2 }
        assertEquals(listOf(cell), VpnDevice.underlyingNetworks)

        // Its core (secure DNS now) is kept on the next network and verified there, not reloaded.
        verified()
        val verifications = journal("CONNECTED")
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI)
        // A new CONNECTED line shows verification on Wi-Fi, with no further core start.
        waitFor("verified on Wi-Fi") { journal("CONNECTED") > verifications }
        assertEquals(starts + 2, coreStarts())
        assertEquals(listOf(wifi), VpnDevice.underlyingNetworks)
    }

    /** Under automatic selection a handover whose config cannot be built yet (its DNS not ready) is retried with backoff. */
    @Test
    @Config(shadows = [PhysicalNetwork.Resolver::class])
    fun handoverRetriedUntilTheNewNetworkResolves() {
        // With the resolver shadow, "localhost" resolves, and "nl" depends on the network's DNS.
        store(systemDns = true, host = "localhost")
        MmkvManager.setAutomaticServerSelection(true)
        connect()
        verified()
        // The network's DNS does not know the server's name, until it does.
        store(systemDns = true, host = "unknown.invalid")
        val cell = cellular()
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI, internet = false)
        // Retries double their wait: attempt 0 comes after 1 000 ms and attempt 1 after 2 000 ms.
        waitFor("second retry scheduled") { journal("RETRY_SCHEDULED reason=RETRY_PENDING attempt=1 delay_ms=2000") == 1 }
        assertEquals(1, journal("RETRY_SCHEDULED reason=RETRY_PENDING attempt=0 delay_ms=1000"))
        // No reload happens while the name fails to resolve.
        assertEquals(1, coreStarts())
        // Once the name resolves again, the next retry reloads.
        store(systemDns = true, host = "localhost")
        waitFor("reloaded") { coreStarts() == 2 }
        verified()
        assertEquals(listOf(cell), VpnDevice.underlyingNetworks)
    }

    /**
     * A core kept through a handover and verified there is the new network's last successful server,
     * and endpoint DNS asks that network (an ethernet here) rather than the still usable Wi-Fi.
     */
    @Test
    fun keptCoreCountsForTheNewNetwork() {
        // Endpoint names are resolved through this DNS-over-HTTPS address, which StandInDns
        // answers.
        MmkvManager.encodeSettings("pref_secure_dns_endpoints", "https://dns.example/dns-query")
        StandInDns.answer("localhost", "127.0.0.1")
        store(systemDns = false, host = "localhost")
        connect()
        verified()
        // An ethernet beside the Wi-Fi takes over; the Wi-Fi (no longer validated) stays usable.
        val ethernet = ShadowNetwork.newInstance(101)
        shadowOf(connectivity).addNetwork(ethernet, connectivity.activeNetworkInfo)
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI)
        PhysicalNetwork.set(ethernet, NetworkCapabilities.TRANSPORT_ETHERNET)
        // Verification on ethernet records "nl" as ethernet's last successful server, without a
        // reload.
        waitFor("verified on ethernet") { MmkvManager.getLastSuccessfulServer("ethernet") == "nl" }
        assertEquals(listOf(ethernet), VpnDevice.underlyingNetworks)
        assertTrue(CoreServiceManager.reloadVService(app))
        // Sockets were bound to the ethernet network rather than the still usable Wi-Fi.
        assertTrue(shadowOf(ethernet).boundSocketCount() > 0)
    }

    @Test
    fun deadTunWorkerRecoversAfterBackoff() {
        // The worker started by connect ends by itself after 100 ms.
        System.setProperty(HEV_WORKER_LIFETIME, "100")
        connect()
        // Cleared at once, so the restarted worker keeps running.
        System.clearProperty(HEV_WORKER_LIFETIME)
        waitFor("worker exit noticed") { journal("TUNNEL_FAILURE reason=TUNNEL_STOPPED") == 1 }
        // The VPN stays running in recovery and is not reported ready.
        assertTrue(CoreServiceManager.isRunning() && CoreServiceManager.isConnectionRecoveryActive())
        assertFalse(CoreServiceManager.isConnectionReadyForUi())
        // The first retry after a stopped tunnel waits 5 000 ms.
        assertEquals(1, journal("RETRY_SCHEDULED reason=TUNNEL_STOPPED delay_ms=5000"))

        // The backoff ends while the network is suspended: the recovery waits for it.
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI, suspended = true)
        // Moves the looper 5 s, so the backoff ends while the network is suspended.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(1, journal("WAITING_FOR_NETWORK reason=NO_NETWORK"))
        assertEquals(0, journal("RECOVERY_SUCCEEDED"))
        PhysicalNetwork.set(wifi, NetworkCapabilities.TRANSPORT_WIFI)
        // Recovery succeeds only after the network resumes.
        waitFor("worker restarted") { journal("RECOVERY_SUCCEEDED") == 1 }
        verified()
        // Restarting the worker did not start the core again.
        assertEquals(1, coreStarts())
    }

    @Test
    fun failingHealthCheckReloadsOnceThenStopsOrFailsOver() {
        // A chosen location: one reload, then the VPN stops and says so.
        relays[0].down = true
        // relays[0] is down, so every health check on "nl" fails.
        connect()
        // Not running is not enough: the reload has no core for a moment too.
        waitFor("stopped") { !CoreServiceManager.isRunning() && uiMessages(32) == 1 }
        // Lets the stopped service finish ending before the counts are read.
        StartedServices.settle(CoreVpnService::class.java)
        // The first start plus one reload.
        assertEquals(2, coreStarts())
        assertEquals(1, uiMessages(32))
        assertEquals(1, journal("RECOVERY_STARTED reason=HEALTH_CHECK_FAILED"))
        assertEquals(1, journal("RETRY_SKIPPED reason=HEALTH_CHECK_FAILED"))
        // Six failed checks are journaled in all before the stop.
        assertEquals(6, journal("HEALTH_CHECK_FAILED"))

        // Automatic selection: the next location takes over.
        MmkvManager.setAutomaticServerSelection(true)
        // Reselects "nl", which is still down, so what gets verified is the failover to "de".
        MmkvManager.setSelectServer("nl")
        connect()
        waitFor("failed over") { CoreServiceManager.getRunningServerGuid() == "de" && CoreServiceManager.isConnectionReadyForUi() }
        // The failover also becomes the selected server.
        assertEquals("de", MmkvManager.getSelectServer())
        assertEquals(1, journal("RECOVERY_STARTED reason=HEALTH_CHECK_FAILED automatic=true"))
        // No new stop message arrives: the count is still the one from the first half.
        assertEquals(1, uiMessages(32))
    }

    @Test
    fun aLongSleepReloads() {
        connect()
        verified()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Sets interactivity, sends the screen broadcast and drains the looper so the app handles
        // it.
        fun screen(on: Boolean, interactive: Boolean = on) {
            power.setIsInteractive(interactive)
            app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
            ShadowLooper.idleMainLooper()
        }
        // A short sleep changes nothing.
        screen(on = false)
        // Only four minutes pass while the screen is off.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        screen(on = true)
        quiet()
        assertEquals(1, coreStarts())
        // Six minutes asleep: the core reloads.
        screen(on = false)
        // This time six minutes of deep sleep pass.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(6))
        screen(on = true)
        waitFor("reload after sleep") { coreStarts() == 2 }
        // The device still read as interactive at screen-off (and a second later), so nothing armed;
        // the clocks show the suspend all the same.
        verified()
        // The device still reads as interactive when the screen goes off.
        screen(on = false, interactive = true)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(6))
        screen(on = true)
        waitFor("reload after suspend") { coreStarts() == 3 }
        quiet()
        assertEquals(3, coreStarts())
        // Both reloads are journaled as session recoveries.
        assertEquals(2, journal("RECOVERY_STARTED automatic=false session"))
    }

    private companion object {
        /** The HEV stand-in's hook: a worker started while it is set ends by itself after so many ms. */
        const val HEV_WORKER_LIFETIME = "hevstub.worker.lifetime.ms"
    }
}
