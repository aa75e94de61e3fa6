/*
 * Runs the VPN's user-facing flows in Robolectric against the app's real activities, services and
 * storage, with the VPN builder and quick settings panel shadowed and a local relay as the only
 * upstream. Before each test, two VLESS profiles pointing at that relay are stored, manual
 * selection of "nl" is set and the managed subscription is marked fresh. Each test then acts
 * through one entry point, lets CoreVpnService settle, and checks the running flag, the foreground
 * notification, the power button, the status text and the counted UI broadcasts. MmkvManager
 * storage and the static VpnDevice and StartedServices records are shared by all tests, so setup
 * resets them and teardown destroys every started service.
 */
package com.belvetec.ang.service

import android.app.Notification
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.Menu
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.account.AccountSession
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.account.AccountTrafficMetadata
import com.belvetec.ang.account.TrialAccessStore
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.testing.PhysicalNetwork
import com.belvetec.ang.testing.QuickSettingsPanel
import com.belvetec.ang.testing.StartedServices
import com.belvetec.ang.testing.VpnDevice
import com.belvetec.ang.testing.freeSocksPort
import com.belvetec.ang.testing.idleUntil
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.RoutingEditActivity
import com.belvetec.ang.ui.ScSwitchActivity
import com.belvetec.ang.ui.widget.PawPowerButton
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.VpnUiState
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standin.StandInServer

/**
 * The VPN's jobs end to end, each from its own start (main screen, notification, tile, launcher
 * shortcut, boot) through CoreVpnService, the HEV worker and the engine, to what the user sees.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnDevice.Builder::class, QuickSettingsPanel::class])
class VpnJourneysTest {
    /**
     * Every view, service and system service here comes from this Robolectric application.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both profiles point at this relay's local port, so connecting needs no outside network; it
     * is closed after each test.
     */
    private val relay = StandInServer.relay()

    @Before
    fun chooseLocation() {
        // Clears what the shadowed builder recorded, so the establishedCount and route checks
        // count from zero in every test.
        VpnDevice.reset()
        // A free port pair for the engine's inbounds: other checkouts run their tests beside this one.
        MmkvManager.encodeSettings("pref_socks_port", freeSocksPort().toString())
        // The notification title takes the middle field of the remarks: "NL1 | Netherlands |
        // Standard" is shown as "Netherlands".
        listOf("nl" to "NL1 | Netherlands | Standard", "de" to "DE1 | Germany | Standard").forEach { (guid, remarks) ->
            val link = "vless://id@127.0.0.1:${relay.port}?security=none#$remarks"
            // The !! fails setup at once if the link no longer parses, instead of letting a later
            // connect fail for an unclear reason.
            MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(VlessFmt.parse(link)!!))
        }
        // With automatic selection off, a connect uses the selected guid, which the tests check
        // through getRunningServerGuid.
        MmkvManager.setAutomaticServerSelection(false)
        MmkvManager.setSelectServer("nl")
        // Fresh, so the main screen's cold-start refresh neither replaces these nor the trial's traffic.
        val managed = MmkvManager.decodeSubscription(SettingsManager.MANAGED_SUBSCRIPTION_ID)!!
        MmkvManager.encodeSubscription(SettingsManager.MANAGED_SUBSCRIPTION_ID, managed.copy(lastUpdated = System.currentTimeMillis()))
    }

    @After
    fun endServices() {
        // Services are destroyed before the relay closes, so no running engine outlives the test
        // or holds a connection to a closed port.
        StartedServices.destroyAll()
        relay.close()
    }

    /**
     * Lets the started CoreVpnService work through what was queued, so assertions see its settled
     * state.
     */
    private fun settle() = StartedServices.settle(CoreVpnService::class.java)

    private fun mainScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.power() = findViewById<PawPowerButton>(R.id.btn_power)

    private fun MainActivity.status() = findViewById<TextView>(R.id.tv_connection_status).text.toString()

    /**
     * Id 1 is the foreground notification id of the service, as supersededAdmission asserts. A
     * null result means the service is not in the foreground.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1)

    private fun title() = notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * single fails the test if there is no action with that label or more than one.
     */
    private fun action(label: String) = notification()!!.actions.single { it.title == label }.actionIntent

    /**
     * Counts every matching broadcast since the test began, so checks of one key across a test see
     * cumulative totals such as 1, 2, 2, 3, 4.
     */
    private fun uiMessages(key: Int) = shadowOf(app).broadcastIntents.count {
        it.action == MessageUtil.ACTION_UI && it.getIntExtra(MessageUtil.EXTRA_KEY, 0) == key
    }

    private fun vpnService() = StartedServices.running(CoreVpnService::class.java)

    /**
     * A tap on the power button with consent granted must end with the core running. The screen is
     * returned so later steps reuse the same activity.
     */
    private fun connect(screen: MainActivity = mainScreen()) = screen.also {
        it.power().performClick()
        settle()
        assertTrue(CoreServiceManager.isRunning())
    }

    /**
     * The four checks cover the service instance, the core, the notification and the button, so a
     * partial teardown fails here.
     */
    private fun assertStopped(screen: MainActivity) {
        assertNull(vpnService())
        assertFalse(CoreServiceManager.isRunning())
        assertNull(notification())
        assertEquals(VpnUiState.OFF, screen.power().state)
    }

    private fun waitFor(what: String, condition: () -> Boolean) = idleUntil(what, Duration.ZERO, condition)

    @Test
    fun connectToAChosenLocation() {
        val screen = connect()
        // Besides the button and the status text, the notification offers exactly Stop and
        // Restart, in that order.
        assertEquals(VpnUiState.ON, screen.power().state)
        assertEquals("Connected", screen.status())
        assertEquals("Netherlands", title())
        assertEquals(listOf("Stop", "Restart"), notification()!!.actions.map { it.title })
        assertEquals("nl", CoreServiceManager.getRunningServerGuid())
        // The builder: own app outside the tunnel, DNS on the router address, the routes of the setting.
        val address = SettingsManager.getCurrentVpnInterfaceAddressConfig()
        assertEquals(listOf(app.packageName), VpnDevice.disallowedApps)
        assertEquals(listOf(address.ipv4Router), VpnDevice.dnsServers)
        // More than the router's /32 is routed, so the routes of the setting were added, not only
        // the DNS address.
        assertTrue("${address.ipv4Router}/32" in VpnDevice.routes && VpnDevice.routes.size > 1)
        // The HEV worker got its config: the tun address and the engine's SOCKS inbound.
        val hev = File(app.filesDir, "hev-socks5-tunnel.yaml").readText()
        // The file text doubles as the failure message, so a mismatch shows the whole worker
        // config.
        assertTrue(hev, "port: ${SettingsManager.getSocksPort()}" in hev && address.ipv4Client in hev)
    }

    @Test
    fun disconnectByButtonNotificationServiceAndRevoke() {
        // The power button: the stop is claimed, the service goes, its onDestroy completes the claim (78).
        var screen = connect()
        screen.power().performClick()
        // The text changes before the service has gone, right at the tap.
        assertEquals("Disconnecting…", screen.status())
        settle()
        assertStopped(screen)
        assertEquals(1, uiMessages(78))
        // After a completed user stop, neither a pending conditional stop nor a connection request
        // is left to start the VPN again.
        assertFalse(MmkvManager.isConditionalVpnStopPending() || MmkvManager.vpnConnectionRequested)

        // The notification's Stop.
        screen = connect(screen)
        // The Stop action's PendingIntent reaches the service without the screen, yet the count of
        // 78 still rises.
        action("Stop").send()
        settle()
        assertStopped(screen)
        assertEquals(2, uiMessages(78))

        // ServiceControl.stopService (a reload or recovery that gives up): no user stop, no 78.
        connect(screen)
        // Stops through the control attached to the running service, the path a reload or a failed
        // recovery takes.
        CoreServiceManager.getAttachedServiceControl()!!.stopService()
        settle()
        assertStopped(screen)
        assertEquals(2, uiMessages(78))

        // Android revokes the VPN: a stop the user did not ask for, yet nothing may restart it.
        connect(screen)
        // Delivered straight to the running instance, as the system does when another app takes
        // the VPN.
        vpnService()!!.onRevoke()
        settle()
        assertStopped(screen)
        assertEquals(3, uiMessages(78))
        // The request flag is cleared, so a sticky restart or boot logic will not bring the VPN
        // back.
        assertFalse(MmkvManager.vpnConnectionRequested)

        // A stop with no VPN service completes its claim at once, so the next connect is not refused.
        assertTrue(CoreServiceManager.stopVService(app))
        assertEquals(4, uiMessages(78))
        // This connect passes only because the stop without a service already completed its claim.
        connect(screen)
    }

    @Test
    fun restartFromTheNotificationAndReload() {
        connect()
        // Changing the selection alone leaves the running server as it is; only the Restart action
        // below applies it.
        MmkvManager.setSelectServer("de")
        action("Restart").send()
        settle()
        assertEquals("de", CoreServiceManager.getRunningServerGuid())
        assertEquals("Germany", title())
        // The core and the tun worker moved to a new interface.
        assertEquals(2, VpnDevice.establishedCount)

        MmkvManager.setSelectServer("nl")
        // The reload is synchronous: the title and the third establishment can be checked without
        // settle.
        assertTrue(CoreServiceManager.reloadVService(app))
        assertEquals("Netherlands", title())
        assertEquals(3, VpnDevice.establishedCount)

        // With the VPN stopped there is nothing to reload.
        assertTrue(CoreServiceManager.stopVService(app))
        settle()
        // Returns false when no service is running, so callers can tell that nothing was reloaded.
        assertFalse(CoreServiceManager.reloadVService(app))
    }

    /** Settings changed while connected: the main screen, back from them, has the VPN take them, the tun's too. */
    @Test
    fun settingsChangedWhileConnectedReachTheVpn() {
        MmkvManager.encodeRoutingRulesets(listOf(RulesetItem(ip = listOf("127.0.0.1"), outboundTag = "block")))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        connect(screen.get())
        val server = ServerSocket(0)
        // Opens a raw HTTP CONNECT through the engine's HTTP inbound and treats a status line
        // containing 200 as a passed tunnel.
        fun reached() = Socket("127.0.0.1", SettingsManager.getHttpPort()).use { client ->
            client.getOutputStream().write("CONNECT 127.0.0.1:${server.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            client.getInputStream().bufferedReader().readLine().contains("200")
        }
        assertFalse(reached())
        // The screen is paused and stopped so that its later restart and resume run as a return
        // from another screen.
        screen.pause().stop()
        val edit = Intent(app, RoutingEditActivity::class.java).putExtra(RoutingEditActivity.EXTRA_POSITION, 0)
        val routingEdit = Robolectric.buildActivity(RoutingEditActivity::class.java, edit).setup().get()
        assertTrue(shadowOf(routingEdit).clickMenuItem(Menu.FIRST + 1))
        // The tun's own setting changes with it: local networks go through the VPN.
        MmkvManager.encodeSettings("pref_bypass_lan", false)
        // Emptying the recorded routes means the full-route check below can pass only if a new
        // interface was built.
        VpnDevice.routes.clear()
        // Coming back to the foreground is what makes the main screen push the changed settings to
        // the running VPN; nothing else in this test triggers it.
        screen.restart().start().resume()
        settle()
        assertTrue(reached())
        assertTrue("0.0.0.0/0" in VpnDevice.routes)
        server.close()
    }

    @Test
    fun notificationShowsTheEngineSpeed() {
        MmkvManager.encodeSettings("pref_speed_enabled", true)
        connect()
        // 256 KiB through the engine's HTTP inbound from a server on this machine.
        val server = ServerSocket(0)
        // One connection is accepted and closed after the bytes are written, so readBytes on the
        // client ends at end of stream.
        thread { server.accept().use { it.getOutputStream().write(ByteArray(262_144)) } }
        Socket("127.0.0.1", SettingsManager.getHttpPort()).use { client ->
            client.getOutputStream().write("CONNECT 127.0.0.1:${server.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            // The client also reads the proxy's response header, hence at least 262,144 bytes
            // instead of exactly.
            assertTrue(client.getInputStream().readBytes().size >= 262_144)
        }
        server.close()
        // Speeds are the engine's counters over the 3 s between samples.
        waitFor("speed shown") { notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.contains("KB/s↓") == true }
        // Speed text goes into the notification body; the title still names the location.
        assertEquals("Netherlands", title())
    }

    @Test
    fun quickSettingsTile() {
        val tileService = Robolectric.buildService(QSTileService::class.java).create().get()
        val tile = tileService.qsTile
        // Returns the request count taken before this call, then makes the tile listen again, so
        // the next call shows whether this one caused a refresh.
        fun refreshed() = QuickSettingsPanel.refreshRequests.size.also { tileService.onStartListening() }
        val refreshes = refreshed()
        assertEquals(Tile.STATE_INACTIVE, tile.state)

        tileService.onClick()
        settle()
        assertTrue(CoreServiceManager.isRunning())
        // Starting the VPN asked the panel to refresh the tile.
        assertTrue(refreshed() > refreshes)
        assertEquals(Tile.STATE_ACTIVE, tile.state)

        tileService.onClick()
        settle()
        assertFalse(CoreServiceManager.isRunning())
        refreshed()
        assertEquals(Tile.STATE_INACTIVE, tile.state)

        // An automatic selection in progress shows as connecting; a tap cancels it.
        val requestId = MmkvManager.tryBeginAutoSelectionRequest()!!
        MmkvManager.markAutoSelectionInProgressIfCurrent(requestId)
        tileService.onStartListening()
        assertEquals(Tile.STATE_ACTIVE to "Connecting…", tile.state to tile.label)
        tileService.onClick()
        // The cancel runs on the main looper, so the looper must be idled before the state is
        // read.
        ShadowLooper.idleMainLooper()
        tileService.onStartListening()
        assertFalse(MmkvManager.isAutoSelectionInProgress())
        // Back to inactive, with the app's own name as the label.
        assertEquals(Tile.STATE_INACTIVE to "FluffyTunnel", tile.state to tile.label)

        // Without consent the tile opens the main screen, which asks for it.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP"))
        tileService.onClick()
        assertEquals(MainActivity::class.java.name, QuickSettingsPanel.openedScreens.single().component!!.className)
        // Without consent, the tile starts no service of its own.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun launcherShortcutTogglesAndFollowsTheState() {
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        fun shortcutIntent(active: Boolean): Intent {
            waitFor("shortcut active=$active") {
                // The default is the opposite of the expected value, so a missing extra never
                // counts as a match.
                shortcuts.dynamicShortcuts.singleOrNull()?.intent?.getBooleanExtra("com.belvetec.ang.extra.SHORTCUT_ACTIVE", !active) == active
            }
            return shortcuts.dynamicShortcuts.single().intent!!.also {
                // Every published shortcut carries schema 1.
                assertEquals(1, it.getIntExtra("com.belvetec.ang.extra.SHORTCUT_SCHEMA", 0))
            }
        }
        // The app's start published it off; the launcher opens the toggle with its intent.
        Robolectric.buildActivity(ScSwitchActivity::class.java, shortcutIntent(false)).setup()
        settle()
        assertTrue(CoreServiceManager.isRunning())
        shortcutIntent(true)
        // The VPN ends without the shortcut's doing: the state message turns it off.
        CoreServiceManager.getAttachedServiceControl()!!.stopService()
        settle()
        Robolectric.buildActivity(ScSwitchActivity::class.java, shortcutIntent(false)).setup()
        settle()
        // The same toggle, now given the off intent, starts the VPN again.
        assertTrue(CoreServiceManager.isRunning())
    }

    @Test
    fun connectOnBoot() {
        MmkvManager.encodeSettings("pref_connect_on_boot", true)
        // Any boot count works here; it only has to be readable, so the attempt can be tied to
        // this boot.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        // As the process start after a boot does.
        MmkvManager.reconcileVpnBootEpoch(VpnBootEpoch.read(app))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities with no transport make the active network unusable for the start.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
        // No usable network yet: the service waits behind its notification.
        assertFalse(CoreServiceManager.isRunning())
        assertEquals("Connecting…", title())
        // Key 33 was broadcast at least once while the service waited.
        assertTrue(uiMessages(33) > 0)

        // Marks the active network as a usable Wi-Fi network, which lets the waiting service go
        // on.
        PhysicalNetwork.set(connectivity.activeNetwork!!, NetworkCapabilities.TRANSPORT_WIFI)
        // Idles the main looper for one second, so the waiting service can see the network change
        // before settle.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        settle()
        assertTrue(CoreServiceManager.isRunning())
        assertEquals("Netherlands", title())

        // One attempt per boot: a second boot broadcast in this boot starts nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        // The attempt for boot count 7 is already claimed, so the repeated broadcast starts no
        // service.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun accessChecksRefuseBeforeAnyStart() {
        // AccountSession takes times in seconds, so the expiries below are one minute ago and one
        // hour ahead.
        val now = System.currentTimeMillis() / 1000
        val refusals = listOf(
            { AccountSessionStore.save(AccountSession("t".repeat(32), "user", "ACTIVE", now - 60, 0, 10)) } to "Subscription expired",
            { AccountSessionStore.save(AccountSession("t".repeat(32), "user", "BLOCKED", now + 3600, 0, 10)) } to "Subscription inactive",
            { AccountSessionStore.clear(); TrialAccessStore.save(AccountTrafficMetadata(10, 10, null)) } to "Traffic limit reached",
        )
        val screen = mainScreen()
        val tile = Robolectric.buildService(QSTileService::class.java).create().get()
        for ((store, reason) in refusals) {
            // The cases run in order on one screen and one tile; each store step replaces what the
            // previous case left.
            store()
            screen.power().performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(reason, screen.status())
            assertEquals(VpnUiState.OFF, screen.power().state)
            // The tile and the launcher shortcut say it in a toast.
            val toasts = ShadowToast.shownToastCount()
            tile.onClick()
            Robolectric.buildActivity(ScSwitchActivity::class.java).setup()
            // The tile and the toggle activity each add exactly one toast, and the latest toast
            // carries the same reason as the screen.
            assertEquals(toasts + 2 to reason, ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).peekNextStartedService())
        }
    }

    /** Two starts in a row: the older one builds nothing; delivered late to a new instance it still goes foreground before it stops. */
    @Test
    fun supersededAdmission() {
        assertTrue(CoreServiceManager.startVService(app, "nl"))
        // Takes the first start's intent off the queue before it is handled, so it can be
        // delivered after the second start.
        val older = shadowOf(app).nextStartedService
        assertTrue(CoreServiceManager.startVService(app, "nl"))
        // The older admission is handled after a newer one was issued: it builds no interface but
        // shows the connecting notification.
        StartedServices.deliver(CoreVpnService::class.java, older)
        assertEquals(0, VpnDevice.establishedCount)
        assertEquals("Connecting…", title())
        settle()
        assertTrue(CoreServiceManager.isRunning())
        // Only the newer start built an interface.
        assertEquals(1, VpnDevice.establishedCount)

        CoreServiceManager.stopVService(app)
        settle()
        // The same stale intent is delivered again after the stop; it has to go foreground with id
        // 1 before stopping itself, and it builds nothing.
        val late = StartedServices.deliver(CoreVpnService::class.java, older)
        assertEquals(1, shadowOf(late).lastForegroundNotificationId)
        assertTrue(shadowOf(late).isForegroundStopped && shadowOf(late).isStoppedBySelf)
        assertEquals(1, VpnDevice.establishedCount)
    }

    /** The system restarts a sticky service only while the user still wants the VPN. */
    @Test
    fun stickyRestartOnlyWithoutAnExplicitStop() {
        connect()
        // The process dies; Android restarts the sticky service with no intent.
        StartedServices.destroyAll()
        // A null intent is what the system delivers when it restarts a sticky service.
        StartedServices.deliver(CoreVpnService::class.java, null)
        // With no explicit stop recorded, the sticky restart brings the VPN back.
        assertTrue(CoreServiceManager.isRunning())

        CoreServiceManager.stopVService(app)
        settle()
        val restarted = StartedServices.deliver(CoreVpnService::class.java, null)
        // After the explicit stop, the same kind of restart ends at once.
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        assertFalse(CoreServiceManager.isRunning())
        // One interface for the connect and one for the first sticky restart; the second restart
        // built none.
        assertEquals(2, VpnDevice.establishedCount)
    }

    /** A start that reaches an instance after its teardown (a failed start, then a retry before onDestroy) runs. */
    @Test
    fun startAfterTeardownOnTheSameInstance() {
        // Makes establishment fail, so the first start tears down its own service.
        VpnDevice.establishes = false
        CoreServiceManager.startVService(app, "nl")
        val failed = StartedServices.deliver(CoreVpnService::class.java, shadowOf(app).nextStartedService)
        assertTrue(shadowOf(failed).isStoppedBySelf)
        // One failure message with key 32 for the failed start.
        assertEquals(1, uiMessages(32))

        VpnDevice.establishes = true
        CoreServiceManager.startVService(app, "nl")
        // The retry reaches the same instance that already tore itself down, and it must still
        // run.
        assertEquals(failed, StartedServices.deliver(CoreVpnService::class.java, shadowOf(app).nextStartedService))
        ShadowLooper.idleMainLooper()
        assertTrue(CoreServiceManager.isRunning())
        assertEquals("Netherlands", title())
    }
}
