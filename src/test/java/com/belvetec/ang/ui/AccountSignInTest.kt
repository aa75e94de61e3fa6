/*
 * Drives the account screen against StandInServer and StandInAccounts, checking what the screen
 * shows, what AccountSessionStore keeps and what the server receives. Each test first sets the
 * server's state: users with their traffic, expiry and status, failing hosts, or a custom route.
 * It then opens the screen through AccountScreen, acts through signIn or the registration buttons,
 * and reads the binding's views. For background calls, idleUntil on a button's enabled state marks
 * when the call has ended. startServer and stopServer bracket every test, so each begins with a
 * reset server and ends with the account handlers installed again.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.ClipboardManager
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.testing.AccountScreen
import com.belvetec.ang.testing.AccountScreen.signIn
import com.belvetec.ang.ui.widget.PawPowerButton
import com.belvetec.ang.testing.idleUntil
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.StandInAccounts
import standin.StandInAccounts.GIB
import standin.StandInServer

/** Sign-in, registration, the account status, sync and sign-out, through the account screen. */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    @Before
    fun startServer() {
        // Start, reset, then one relay: the fetched subscription then holds exactly one server,
        // which the managedServers() checks of 1 rely on.
        StandInServer.start()
        StandInServer.reset()
        StandInServer.relay()
    }

    @After
    fun stopServer() {
        // The stand-in's own handlers go back in front of those a test put up.
        StandInAccounts.install()
        StandInServer.stop()
    }

    /**
     * Number of servers stored under the managed subscription id: 1 after a successful fetch, 0
     * when the subscription is refused.
     */
    private fun managedServers() = MmkvManager.decodeServerList(SettingsManager.MANAGED_SUBSCRIPTION_ID).size

    /** Presses the main screen's power button and returns the status it then shows. */
    private fun powerButtonStatus(): String {
        // Built anew on each call, so the button acts on whatever session is stored at that
        // moment.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<PawPowerButton>(R.id.btn_power).performClick()
        // Idles the main looper so the text the click sets is in place before it is read.
        ShadowLooper.idleMainLooper()
        return main.findViewById<TextView>(R.id.tv_connection_status).text.toString()
    }

    @Test
    fun signInShowsTheAccountStoresItAndFetchesItsSubscription() {
        // 5 * GIB / 2 is 2.5 GiB; against the 10 GB limit the screen shows "2.5 GB of 10 GB used",
        // and the bar, with max 1000, stands at 250.
        StandInAccounts.addUser("alice", "secret1").trafficUsedBytes = 5 * GIB / 2
        val activity = AccountScreen.open().get()
        val b = activity.binding
        assertTrue(b.accountLoginContainer.isShown && !b.accountSessionContainer.isShown)

        // Empty fields are caught on the screen and shown as errors on the field itself rather
        // than in the status line.
        activity.signIn("", "secret1")
        assertEquals(activity.getString(R.string.account_login_required), b.layoutAccountLogin.error)
        activity.signIn("alice", "")
        assertEquals(activity.getString(R.string.account_password_required), b.layoutAccountPassword.error)
        // A wrong password comes back as a status message, and no session is stored.
        activity.signIn("alice", "wrong")
        assertEquals(activity.getString(R.string.account_invalid_credentials), b.tvAccountStatus.text.toString())
        assertNull(AccountSessionStore.load())

        // A successful sign-in clears the password field.
        activity.signIn("alice", "secret1")
        assertEquals("", b.etAccountPassword.text.toString())
        assertEquals(activity.getString(R.string.account_sync_success), b.tvAccountStatus.text.toString())
        val session = AccountSessionStore.load()!!
        assertTrue(session.accessToken in StandInAccounts.activeTokens)
        // The stored expiry equals the server user's expireAt, both in epoch seconds.
        assertEquals(StandInAccounts.user("alice")!!.expireAt, session.expireAtEpochSeconds)
        assertTrue(b.accountSessionContainer.isShown && !b.accountLoginContainer.isShown && b.btnAccountLogout.isShown)
        assertEquals("alice", b.tvAccountUsername.text.toString())
        assertTrue(b.tvAccountExpiry.text.toString(), b.tvAccountExpiry.text.startsWith("Expires on "))
        assertEquals("2.5 GB of 10 GB used", b.tvAccountTraffic.text.toString())
        assertEquals(1000, b.progressAccountTraffic.max)
        assertEquals(250, b.progressAccountTraffic.progress)
        // The account's subscription was fetched with its token, and the caller learns of the change.
        assertEquals(1, managedServers())
        // The subscription request carries the access token as a Bearer authorization header.
        assertTrue(StandInServer.received.any { it.path == "/api/v1/account/subscription" && it.headers["authorization"] == "Bearer ${session.accessToken}" })
        // RESULT_OK with EXTRA_SUBSCRIPTION_CHANGED tells the caller to reload; MainActivityTest's
        // entries test feeds this same result back to the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(AccountActivity.EXTRA_SUBSCRIPTION_CHANGED, false))
    }

    @Test
    fun syncNowShowsTheNewStatusAndARevokedSessionEndsIt() {
        val user = StandInAccounts.addUser("alice", "secret1")
        val activity = AccountScreen.open().get()
        val b = activity.binding
        activity.signIn("alice", "secret1")
        // Traffic used up to 90 %.
        user.trafficUsedBytes = 9 * GIB
        // The sync reads the changed usage from the server: 9 GIB of 10 GB puts the bar at 900 of
        // 1000.
        b.btnAccountSync.performClick()
        idleUntil { b.btnAccountSync.isEnabled }
        assertEquals(activity.getString(R.string.account_sync_success), b.tvAccountStatus.text.toString())
        assertEquals("9 GB of 10 GB used", b.tvAccountTraffic.text.toString())
        assertEquals(900, b.progressAccountTraffic.progress)

        // The subscription ran out an hour ago: the gateway serves it with that expiry, the session is stored
        // EXPIRED, and the power button refuses a connect.
        user.expireAt = System.currentTimeMillis() / 1000L - 3_600L
        b.btnAccountSync.performClick()
        idleUntil { b.btnAccountSync.isEnabled }
        assertEquals("EXPIRED", AccountSessionStore.load()!!.status)
        assertTrue(b.tvAccountExpiry.text.toString(), b.tvAccountExpiry.text.startsWith("Expired on "))
        // powerButtonStatus builds the main screen anew, so its refusal comes from the stored
        // EXPIRED session.
        assertEquals(activity.getString(R.string.account_subscription_expired), powerButtonStatus())

        // The session was revoked (signed out elsewhere): the sync signs the screen out.
        runBlocking { AccountApiClient.revokeSession(AccountSessionStore.load()!!.accessToken) }
        b.btnAccountSync.performClick()
        idleUntil { b.btnAccountSync.isEnabled }
        // A sync that meets a revoked token clears the stored session and returns the screen to
        // the login form.
        assertNull(AccountSessionStore.load())
        assertEquals(activity.getString(R.string.account_session_expired), b.tvAccountStatus.text.toString())
        assertTrue(b.accountLoginContainer.isShown && !b.accountSessionContainer.isShown)
    }

    /** An account the gateway holds inactive signs in as such: its subscription is refused and so is a connect. */
    @Test
    fun anInactiveAccountSignsInButThePowerButtonRefusesIt() {
        // With status BLOCKED the sign-in succeeds, but the subscription fetch stores no servers.
        StandInAccounts.addUser("alice", "secret1").status = "BLOCKED"
        val activity = AccountScreen.open().get()
        activity.signIn("alice", "secret1")
        val inactive = activity.getString(R.string.account_subscription_inactive)
        assertEquals(inactive, activity.binding.tvAccountExpiry.text.toString())
        // The inactive text takes the same colour as an expired subscription.
        assertEquals(activity.getColor(R.color.fluffy_subscription_expired), activity.binding.tvAccountExpiry.currentTextColor)
        assertEquals("BLOCKED", AccountSessionStore.load()!!.status)
        assertEquals(0, managedServers())
        assertEquals(inactive, powerButtonStatus())
    }

    @Test
    fun signOutRevokesTheSessionAndFetchesTheAnonymousSubscription() {
        StandInAccounts.addUser("alice", "secret1")
        val activity = AccountScreen.open().get()
        val b = activity.binding
        activity.signIn("alice", "secret1")
        // Cleared so the check below sees only the requests sent by the sign-out.
        StandInServer.received.clear()
        b.btnAccountLogout.performClick()
        idleUntil { b.etAccountLogin.isEnabled }
        assertEquals(activity.getString(R.string.account_logout_complete), b.tvAccountStatus.text.toString())
        assertNull(AccountSessionStore.load())
        assertTrue(StandInAccounts.activeTokens.isEmpty())
        assertTrue(b.accountLoginContainer.isShown && !b.accountSessionContainer.isShown && !b.accountBillingContainer.isShown)
        // After sign-out, a GET on "/" with no authorization header fetches the anonymous
        // subscription, which still yields one managed server.
        assertTrue(StandInServer.received.any { it.method == "GET" && it.path == "/" && it.headers["authorization"] == null })
        assertEquals(1, managedServers())
    }

    @Test
    fun registrationShowsCopyableCredentialsSignsInAndSyncs() {
        val activity = AccountScreen.open().get()
        val b = activity.binding
        b.btnShowRegistration.performClick()
        assertTrue(b.accountRegistrationContainer.isShown && !b.accountLoginContainer.isShown)
        // Input that fails the screen's own address check gives a field error and creates no user.
        b.etAccountRegistrationEmail.setText("not an address")
        b.btnAccountRegister.performClick()
        assertEquals(activity.getString(R.string.account_registration_email_invalid), b.layoutAccountRegistrationEmail.error)
        assertTrue(StandInAccounts.users.isEmpty())

        b.etAccountRegistrationEmail.setText(" New@Example.org ")
        b.btnAccountRegister.performClick()
        idleUntil { b.btnAccountRegister.isEnabled }
        val user = StandInAccounts.users.single()
        assertEquals("new@example.org", user.email)
        assertTrue(b.accountCredentialsContainer.isShown)
        assertEquals(user.login, b.tvGeneratedLogin.text.toString())
        assertEquals(user.password, b.tvGeneratedPassword.text.toString())
        // Each copy button puts its value as the first item of the primary clip and shows the
        // account_copied toast.
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        b.btnCopyGeneratedPassword.performClick()
        assertEquals(user.password, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.account_copied), ShadowToast.getTextOfLatestToast())
        b.btnCopyGeneratedLogin.performClick()
        assertEquals(user.login, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The new account is signed in and its subscription fetched.
        assertEquals(activity.getString(R.string.account_registration_complete_email_sent), b.tvAccountStatus.text.toString())
        assertEquals(user.login, AccountSessionStore.load()!!.username)
        assertTrue(b.accountSessionContainer.isShown && !b.accountRegistrationContainer.isShown)
        assertEquals(user.login, b.tvAccountUsername.text.toString())
        assertEquals(1, managedServers())
        // Dismissing hides only the credentials box; the session stays.
        b.btnDismissGeneratedCredentials.performClick()
        assertFalse(b.accountCredentialsContainer.isShown)

        // The same address again, after signing out, is taken.
        b.btnAccountLogout.performClick()
        idleUntil { b.etAccountLogin.isEnabled }
        b.btnShowRegistration.performClick()
        b.etAccountRegistrationEmail.setText("new@example.org")
        // Registering the same address again fails with the email-exists message, adds no user and
        // stores no session.
        b.btnAccountRegister.performClick()
        idleUntil { b.btnAccountRegister.isEnabled }
        assertEquals(activity.getString(R.string.account_registration_email_exists), b.tvAccountStatus.text.toString())
        assertEquals(1, StandInAccounts.users.size)
        assertNull(AccountSessionStore.load())
    }

    @Test
    fun aRetriedRegistrationSendsTheSameRequestIdSoTheServerAnswersItOnce() {
        // The primary gateway answers 429 first, then 503 (on to the first mirror, which registers).
        val requestIds = mutableListOf<String>()
        // Replaces the register handler on the primary gateway host. It records each requestId,
        // answering 429 to the first request and 503 to every later one. The 503 sends the client
        // on to the first mirror, which registers the account.
        StandInServer.route("gateway.example", "/api/v1/account/register") { exchange ->
            requestIds += JsonParser.parseString(StandInServer.bodyText(exchange)).asJsonObject["requestId"].asString
            StandInServer.respond(exchange, if (requestIds.size == 1) 429 else 503, ByteArray(0))
        }
        val activity = AccountScreen.open().get()
        val b = activity.binding
        b.btnShowRegistration.performClick()
        b.etAccountRegistrationEmail.setText("new@example.org")
        b.btnAccountRegister.performClick()
        idleUntil { b.btnAccountRegister.isEnabled }
        // The 429 ends the first attempt with the too-many message, and the second press sends the
        // second request.
        assertEquals(activity.getString(R.string.account_registration_too_many), b.tvAccountStatus.text.toString())
        b.btnAccountRegister.performClick()
        idleUntil { b.btnAccountRegister.isEnabled }
        assertEquals(2, requestIds.size)
        // Both requests carry the same requestId, and only one user exists afterwards.
        assertEquals(requestIds[0], requestIds[1])
        assertEquals(StandInAccounts.users.single().login, AccountSessionStore.load()!!.username)
    }

    @Test
    fun eachFailureOfTheGatewayHasItsMessage() {
        StandInAccounts.addUser("alice", "secret1")
        val activity = AccountScreen.open().get()
        val b = activity.binding
        // Every gateway host is failed with each status in turn; each status maps to its own
        // message, and status 0 maps to the network error.
        val signInFailures = mapOf(
            403 to R.string.account_access_denied,
            429 to R.string.account_too_many_attempts,
            500 to R.string.account_server_error,
            0 to R.string.account_network_error
        )
        for ((status, message) in signInFailures) {
            // All gateway hosts fail, so fail-over ends on the last one and its status decides the
            // message.
            StandInAccounts.gatewayHosts.forEach { StandInServer.failHost(it, status) }
            activity.signIn("alice", "secret1")
            assertEquals("status $status", activity.getString(message), b.tvAccountStatus.text.toString())
        }
        // An answer that does not parse (negative traffic) fails over, and the last endpoint's is reported.
        StandInAccounts.gatewayHosts.forEach(StandInServer::healHost)
        StandInAccounts.user("alice")!!.trafficUsedBytes = -1L
        activity.signIn("alice", "secret1")
        assertEquals(activity.getString(R.string.account_invalid_response), b.tvAccountStatus.text.toString())
        // An answer that does not parse stores no session.
        assertNull(AccountSessionStore.load())

        b.btnShowRegistration.performClick()
        // "a@b" passes the screen's check but not the server's.
        b.etAccountRegistrationEmail.setText("a@b")
        b.btnAccountRegister.performClick()
        idleUntil { b.btnAccountRegister.isEnabled }
        // The server's refusal shows in the status line, not as a field error as with the screen's
        // own check.
        assertEquals(activity.getString(R.string.account_registration_email_invalid), b.tvAccountStatus.text.toString())
        b.etAccountRegistrationEmail.setText("new@example.org")
        // The address is valid now; with every host failing with status 0, registration reports
        // the network error just as sign-in does.
        StandInAccounts.gatewayHosts.forEach { StandInServer.failHost(it, 0) }
        b.btnAccountRegister.performClick()
        idleUntil { b.btnAccountRegister.isEnabled }
        assertEquals(activity.getString(R.string.account_network_error), b.tvAccountStatus.text.toString())
    }
}
