/*
 * Tests the main screen against StandInServer's gateway and relays, in a 360 by 800 dp window with
 * the VpnDevice and RealElapsedClock shadows. launch builds MainActivity and waits until the
 * subscription fetch has stored the expected number of servers. Services the screen starts are
 * only queued: startedService pulls the queued intent, and a test builds CoreTestService or
 * CoreVpnService from it when the flow needs the service to act. Picker rows are read as their
 * name and latency text, and each click idles the main looper 100 ms so its result shows.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.CoreTestService
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.testing.RealElapsedClock
import com.belvetec.ang.testing.VpnDevice
import com.belvetec.ang.testing.idleUntil
import com.belvetec.ang.testing.WorkRun
import com.belvetec.ang.ui.widget.PawPowerButton
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.VpnUiState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.StandInAccounts.gatewayHosts
import standin.StandInServer

/** The main screen's jobs: the location picker, the choice the next connect takes, the power button, cold start, entries. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnDevice.Builder::class, RealElapsedClock::class], qualifiers = "w360dp-h800dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServers() {
        StandInServer.start()
        // Reset after start so relays and failing hosts from an earlier test do not carry over.
        StandInServer.reset()
        VpnDevice.reset()
    }

    // Tests in other Robolectric sandboxes start their own copy on the same port.
    @After
    fun stopServers() {
        StandInServer.reset()
        StandInServer.stop()
    }

    /** The launch refreshes the subscription from the stand-in gateway: the relays become the servers. */
    private fun launch(servers: Int = 0): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // servers is the count to wait for: one per relay the subscription returns, or the servers
        // a test stored itself when no fetch replaces them.
        idleUntil("the subscription") { MmkvManager.decodeAllServerList().size == servers }
        return activity
    }

    /**
     * Drains queued started services until one for the given class. Intents for other services
     * taken on the way are dropped, and null means none was queued.
     */
    private fun startedService(service: Class<*>): Intent? =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == service.name }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // 100 ms of looper time lets the work the click posts with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The latest dialog must still be showing, or the !! fails the test.
     */
    private fun picker(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it.isShowing }!!

    private fun rowViews(): List<View> = picker().findViewById<RecyclerView>(R.id.location_list)!!.let { list ->
        (0 until list.childCount).map(list::getChildAt)
    }

    /**
     * A row is read as "name latency", trimmed so a row with no latency, such as "Automatic",
     * reads as its name alone.
     */
    private fun View.row() = "${findViewById<TextView>(R.id.location_name).text} ${findViewById<TextView>(R.id.location_latency).text}".trim()

    private fun rows() = rowViews().map { it.row() }

    /**
     * part picks a child view to click, such as the details control; View.NO_ID clicks the whole
     * row.
     */
    private fun tapRow(title: String, part: Int = View.NO_ID) =
        tapRow(rowViews().indexOfFirst { it.findViewById<TextView>(R.id.location_name).text == title }, part)

    private fun tapRow(index: Int, part: Int = View.NO_ID) {
        val row = rowViews()[index]
        (if (part == View.NO_ID) row else row.findViewById(part)).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The "content" extra of a CoreTestService intent holds the TestServiceMessage the screen
     * sent.
     */
    private fun message(intent: Intent) = intent.getSerializableExtra("content") as TestServiceMessage

    /**
     * The picker groups the servers by country, measures each through the test service's real ping
     * and shows the latencies in the ping colours; a variant list opens, and refresh measures again.
     */
    @Test
    fun pickerShowsGroupedLocationsWithLatencies() {
        // Four relays with different delays and one down give four servers in three countries; the
        // assertions expect Germany to measure slow and Finland to be unavailable.
        StandInServer.relay(connectDelayMillis = 5L)
        StandInServer.relay(connectDelayMillis = 300L)
        StandInServer.relay().down = true
        StandInServer.relay(connectDelayMillis = 5L)
        val activity = launch(servers = 4)
        activity.click(R.id.btn_location)
        // Before any ping, each country row ends with the "…" placeholder.
        assertEquals(listOf("Automatic", "Netherlands …", "Germany …", "Finland …"), rows())

        val ping = startedService(CoreTestService::class.java)!!
        // Opening the picker queued a ping of all four servers without auto-connect; the service
        // is run here so the real ping happens.
        assertTrue(message(ping).run { key == 7 && !autoConnect && serverGuids.size == 4 })
        Robolectric.buildService(CoreTestService::class.java, ping).create().startCommand(0, 1)
        idleUntil("the latencies") { rows().none { it.endsWith("…") } }
        // Splits each row at its first space, so "Germany 312 ms" gives Germany to "312 ms", and
        // "Automatic" maps to an empty string.
        val latency = rows().associate { it.substringBefore(' ') to it.substringAfter(' ', "") }
        val (netherlands, germany) = listOf("Netherlands", "Germany").map { latency.getValue(it).removeSuffix(" ms").toLong() }
        assertTrue("$latency", germany >= 300L && netherlands < germany)
        assertEquals("Unavailable", latency["Finland"])
        // drop(2) skips Automatic and Netherlands, leaving Germany's normal ping colour and
        // Finland's red one.
        val colours = rowViews().drop(2).map { it.findViewById<TextView>(R.id.location_latency).currentTextColor }
        assertEquals(listOf(R.color.colorPing, R.color.colorPingRed).map { ContextCompat.getColor(app, it) }, colours)

        tapRow("Netherlands", R.id.location_details)
        // Opening the details puts the country's automatic row and its variants at rows 2 to 4;
        // the latency is cut off so only the names are compared.
        assertEquals(listOf("Automatic", "NL1 · Standard", "NL2 · Standard"), rows().slice(2..4).map { it.substringBefore(" ms").substringBeforeLast(' ') })

        picker().findViewById<View>(R.id.location_ping_refresh)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Refresh queues a new ping of all four servers and resets the latencies to "…"; that ping
        // is not run.
        assertEquals(4, message(startedService(CoreTestService::class.java)!!).serverGuids.size)
        assertTrue(rows().toString(), rows().filterNot { it == "Automatic" }.all { it.endsWith("…") })
    }

    /** A variant, a country's automatic selection: each choice is stored and taken by the next connect. */
    @Test
    fun choosingALocationChangesTheNextConnect() {
        repeat(4) { StandInServer.relay() }
        val activity = launch(servers = 4)
        val power = activity.findViewById<PawPowerButton>(R.id.btn_power)
        activity.click(R.id.btn_location)
        tapRow("Netherlands", R.id.location_details)
        tapRow("NL2 · Standard")
        // Choosing a variant closes the picker and stores that variant as the selected server.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Location: Netherlands · NL2 · Standard", activity.text(R.id.btn_location))
        val nl2 = MmkvManager.getSelectServer()!!
        assertEquals("NL2 | Netherlands | Standard", MmkvManager.decodeServerConfig(nl2)!!.remarks)

        activity.click(R.id.btn_power)
        assertNotNull(startedService(CoreVpnService::class.java))
        // The connect keeps the chosen variant instead of picking another one.
        assertEquals(nl2, MmkvManager.getSelectServer())
        assertEquals(VpnUiState.VERIFYING, power.state)
        // A second press while VERIFYING turns the button off.
        activity.click(R.id.btn_power)
        assertEquals(VpnUiState.OFF, power.state)

        activity.click(R.id.btn_location)
        tapRow("Netherlands", R.id.location_details)
        // The chosen variant is marked under its country.
        val marked = rowViews().filter { it.findViewById<View>(R.id.location_selected).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.location_name).text.toString() }
        assertEquals(listOf("NL2 · Standard"), marked)
        // The country's own automatic row sits under it.
        tapRow(2)
        assertEquals("Location: Netherlands, automatic", activity.text(R.id.btn_location))
        activity.click(R.id.btn_power)
        // With the country's automatic row chosen, the connect first starts CoreTestService with
        // autoConnect and a scope id naming the country.
        val selection = message(startedService(CoreTestService::class.java)!!)
        assertTrue(selection.autoConnect)
        assertEquals("country:NETHERLANDS", selection.automaticScopeId)
        assertEquals(VpnUiState.VERIFYING, power.state)
        assertEquals("Testing servers", activity.text(R.id.tv_connection_status))
        // The winner (75) is named as the VPN's notification names it; later progress does not replace it.
        MessageUtil.sendAutoSelectionUi(app, 75, nl2, selection.automaticRequestId)
        MessageUtil.sendAutoSelectionUi(app, 73, "2 / 4", selection.automaticRequestId)
        shadowOf(Looper.getMainLooper()).idle()
        // The status shows the winner's country, not the later progress text.
        assertEquals("Netherlands", activity.text(R.id.tv_connection_status))
    }

    /** The power button follows the VPN: connecting, then connected once the service runs, off after the stop. */
    @Test
    fun powerButtonFollowsAConnect() {
        StandInServer.relay()
        val activity = launch(servers = 1)
        // One selected server with automatic selection off sends the connect straight to
        // CoreVpnService.
        MmkvManager.setSelectServer(MmkvManager.decodeAllServerList().single())
        MmkvManager.setAutomaticServerSelection(false)
        val power = activity.findViewById<PawPowerButton>(R.id.btn_power)
        activity.click(R.id.btn_power)
        assertEquals(VpnUiState.VERIFYING, power.state)
        // Runs the queued VPN service so its state reaches the button; it is destroyed at the end.
        val service = Robolectric.buildService(CoreVpnService::class.java, startedService(CoreVpnService::class.java)).create().startCommand(0, 1)
        idleUntil("the connection") { power.state == VpnUiState.ON }
        assertEquals("Connected", activity.text(R.id.tv_connection_status))
        activity.click(R.id.btn_power)
        assertEquals(VpnUiState.OFF, power.state)
        assertEquals("Not connected", activity.text(R.id.tv_connection_status))
        service.destroy()
    }

    private fun storeServer(guid: String, remarks: String, port: Int = 9) {
        MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(VlessFmt.parse("vless://id@127.0.0.1:$port?security=none#$remarks")!!))
        MmkvManager.commitServerListReplacement("local", listOf(guid), emptySet(), null, null, null)
    }

    /**
     * Counts only requests to the gateway hosts, so relay traffic does not change it.
     */
    private val gatewayRequests get() = StandInServer.received.count { it.host in gatewayHosts }

    /**
     * With connect-on-app-start the process's first screen connects the stored location first and
     * refreshes the subscriptions after; a failed refresh is tried again after the backoff, and a
     * durable fallback is scheduled meanwhile.
     */
    @Test
    fun coldStartConnectsThenRefreshesWithRetry() {
        val relay = StandInServer.relay()
        storeServer("s1", "Stored", relay.port)
        MmkvManager.setSelectServer("s1")
        MmkvManager.setAutomaticServerSelection(false)
        MmkvManager.encodeSettings("pref_connect_on_app_start", true)
        // Every gateway host fails, so the refresh after the launch fails on all of them.
        gatewayHosts.forEach { StandInServer.failHost(it) }
        // servers = 1 is the stored server, which the failed fetch does not replace.
        val activity = launch(servers = 1)
        assertNotNull(startedService(CoreVpnService::class.java))
        assertEquals(VpnUiState.VERIFYING, activity.findViewById<PawPowerButton>(R.id.btn_power).state)
        // One request per gateway host, meaning the refresh tried each host once before giving up.
        idleUntil("the failed refresh") { gatewayRequests == gatewayHosts.size }
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("app_launch_refresh").get().isNotEmpty())
        // 20 seconds of looper time pass with no new gateway request, because the retry waits out
        // its backoff.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(gatewayHosts.size, gatewayRequests)

        gatewayHosts.forEach(StandInServer::healHost)
        // Once the hosts are healed, the retry fetches from the first host within five seconds and
        // stores the managed server: one request more.
        idleUntil("the retry", Duration.ofSeconds(5)) { MmkvManager.decodeServerList(SettingsManager.MANAGED_SUBSCRIPTION_ID).size == 1 }
        assertEquals(gatewayHosts.size + 1, gatewayRequests)
        // The periodic refresh is scheduled, and the fallback is cancelled once the refresh is done.
        val work = WorkManager.getInstance(app)
        assertTrue(work.getWorkInfosForUniqueWork("subscription_updater_${SettingsManager.MANAGED_SUBSCRIPTION_ID}").get().isNotEmpty())
        idleUntil("the fallback cancelled") { work.getWorkInfosByTag("app_launch_refresh").get().all { it.state == WorkInfo.State.CANCELLED } }
    }

    /** A cold refresh that the durable fallback completed during the backoff is not fetched again. */
    @Test
    fun coldStartEndsWhenTheFallbackRefreshed() {
        StandInServer.relay()
        gatewayHosts.forEach { StandInServer.failHost(it) }
        launch()
        idleUntil("the failed refresh") {
            // Waits until every host has been tried and no update is in progress, so the fallback
            // run below does not overlap it.
            gatewayRequests == gatewayHosts.size && !AngApplication.application.isSubscriptionUpdateInProgress()
        }
        gatewayHosts.forEach(StandInServer::healHost)
        // Runs the app-launch fallback now, with the gateways healed, so it completes the refresh
        // during the backoff.
        assertFalse(WorkRun.run(app, "subscription_updater_${SettingsManager.MANAGED_SUBSCRIPTION_ID}_app_launch_refresh"))
        val fetched = gatewayRequests
        // 31 seconds of looper time, a real sleep and another idle give any pending retry the
        // chance to fire; the count must stay the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(fetched, gatewayRequests)
    }

    /**
     * The entries open the account, routing, per-app, settings and update screens; the account
     * screen's changed subscription shows at once. Subscriptions updated just now are not refreshed.
     */
    @Test
    fun entriesOpenTheOtherScreens() {
        val managed = MmkvManager.decodeSubscription(SettingsManager.MANAGED_SUBSCRIPTION_ID)!!
        // lastUpdated set to now marks the managed subscription as fresh, so the launch sends no
        // gateway request, as the last check confirms.
        MmkvManager.encodeSubscription(SettingsManager.MANAGED_SUBSCRIPTION_ID, managed.copy(lastUpdated = System.currentTimeMillis()))
        storeServer("s1", "NL1 | Netherlands | Standard")
        MmkvManager.setSelectServer("s1")
        MmkvManager.setAutomaticServerSelection(false)
        val activity = launch(servers = 1)
        assertEquals("Location: Netherlands", activity.text(R.id.btn_location))

        activity.click(R.id.btn_account)
        // The account screen is started for a result; the stored server is then renamed and the
        // result returned with EXTRA_SUBSCRIPTION_CHANGED, and the location text must follow at
        // once.
        val account = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountActivity::class.java.name, account.intent.component?.className)
        storeServer("s1", "DE1 | Germany | Standard")
        shadowOf(activity).receiveResult(account.intent, Activity.RESULT_OK, Intent().putExtra(AccountActivity.EXTRA_SUBSCRIPTION_CHANGED, true))
        assertEquals("Location: Germany", activity.text(R.id.btn_location))

        mapOf(
            R.id.menu_routing to RoutingSettingActivity::class.java,
            R.id.menu_per_app to PerAppProxyActivity::class.java,
            R.id.menu_settings to SettingsActivity::class.java,
            R.id.menu_check_update to CheckUpdateActivity::class.java,
        ).forEach { (item, screen) ->
            assertTrue(shadowOf(activity).clickMenuItem(item))
            // Each handled menu item starts its own screen, read from the next started activity.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, gatewayRequests)
    }
}
