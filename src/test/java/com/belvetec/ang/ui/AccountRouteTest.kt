/*
 * Checks which way account requests take by calling the account-route provider. With no VPN
 * running the state is "direct". Once CoreVpnService has started, it is "proxy", with a port and a
 * non-blank password. The single test follows one order: it signs in while the relay is down, then
 * starts the VPN on the managed subscription's server. It then signs out and in again, to show
 * that account traffic now depends on the relay and that a fresh subscription reloads the core
 * with a new inbound password.
 */
package com.belvetec.ang.ui

import android.net.Uri
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.testing.AccountScreen
import com.belvetec.ang.testing.AccountScreen.signIn
import com.belvetec.ang.testing.VpnDevice
import com.belvetec.ang.testing.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.StandInAccounts
import standin.StandInServer

/** The way account requests take: straight out without the VPN, through the core while it runs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnDevice.Builder::class])
class AccountRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Calls the provider method "account-route" with no argument or extras and requires a non-null
     * Bundle; every check reads its "state", "port" and "password" keys.
     */
    private fun route() = app.contentResolver.call(Uri.parse("content://com.fluffytunnel.android.account-vpn-route"), "account-route", null, null)!!

    @Test
    fun accountRequestsGoDirectWithoutTheVpnAndThroughTheCoresAccountInboundWithIt() {
        // VpnDevice is reset first so VPN state left by another test cannot turn the first route
        // check away from "direct".
        VpnDevice.reset()
        StandInServer.start()
        StandInServer.reset()
        try {
            // The account's one server is down: only a direct request gets through.
            val relay = StandInServer.relay().apply { down = true }
            StandInAccounts.addUser("alice", "secret1")
            // The sign-in below works with the relay down, which only a request that bypasses the
            // relay can do.
            assertEquals("direct", route().getString("state"))
            val activity = AccountScreen.open().get()
            val b = activity.binding
            activity.signIn("alice", "secret1")
            assertEquals("alice", b.tvAccountUsername.text.toString())

            relay.down = false
            // single() requires the sign-in to have stored exactly one managed server; its guid is
            // what the VPN starts with.
            val guid = MmkvManager.decodeServerList(SettingsManager.MANAGED_SUBSCRIPTION_ID).single()
            assertTrue(CoreServiceManager.startVService(app, guid))
            // startVService only queues the start intent, so the service is built from that intent
            // and given its start command here; idling the main looper afterwards lets isRunning
            // turn true.
            Robolectric.buildService(CoreVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            ShadowLooper.idleMainLooper()
            assertTrue(CoreServiceManager.isRunning())
            val proxy = route()
            assertEquals("proxy", proxy.getString("state"))
            assertTrue(proxy.getInt("port") > 0 && !proxy.getString("password").isNullOrBlank())

            // With the VPN up, the requests go through the core to the server, and fail while it is down.
            b.btnAccountLogout.performClick()
            // The login field is enabled again only after the logout ends, so waiting on it orders
            // the checks that follow.
            idleUntil { b.etAccountLogin.isEnabled }
            assertEquals(activity.getString(R.string.account_logout_complete), b.tvAccountStatus.text.toString())
            relay.down = true
            activity.signIn("alice", "secret1")
            assertEquals(activity.getString(R.string.account_network_error), b.tvAccountStatus.text.toString())
            relay.down = false
            // Read before the re-sign-in so it can be compared with the password after the new
            // subscription is stored.
            val password = route().getString("password")
            activity.signIn("alice", "secret1")
            assertEquals(activity.getString(R.string.account_sync_success), b.tvAccountStatus.text.toString())
            assertEquals("alice", b.tvAccountUsername.text.toString())
            // The new subscription reloaded the core, whose account inbound has a new password.
            assertNotEquals(password, route().getString("password"))
            CoreServiceManager.stopVService(app)
            ShadowLooper.idleMainLooper()
        } finally {
            // Runs even when an assertion fails, so the server does not stay up for later tests.
            StandInServer.stop()
        }
    }
}
