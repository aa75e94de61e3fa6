/*
 * Exercises the account screen's purchase flow end to end against StandInServer and
 * StandInAccounts: each test signs in through the real form, waits on the main looper for the
 * asynchronous catalog and checkout calls, then checks the screen, the orders the server recorded,
 * the session in AccountSessionStore and the pending order in BillingPendingStore. The tests cover
 * choosing a plan and cancelling it, returning from the payment page after fulfilment, resuming a
 * pending order after a restart for its owner only, and retrying a failed catalog load.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.belvetec.ang.R
import com.belvetec.ang.account.AccountApiClient
import com.belvetec.ang.account.AccountSessionStore
import com.belvetec.ang.account.BillingPendingStore
import com.belvetec.ang.testing.AccountScreen
import com.belvetec.ang.testing.AccountScreen.signIn
import com.belvetec.ang.testing.idleUntil
import kotlinx.coroutines.runBlocking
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
import standin.StandInAccounts
import standin.StandInServer

/** Buying a subscription on the account screen: catalog, checkout, the payment page, its outcome. */
@RunWith(RobolectricTestRunner::class)
class AccountBillingTest {
    /**
     * The second test checks that this link resolves to AccountActivity and then delivers it to
     * the open screen with newIntent.
     */
    private val returnLink = Uri.parse("https://vpn-service.example/checkout/success")

    @Before
    fun startServer() {
        StandInServer.start()
        StandInServer.reset()
        StandInServer.relay()
        // alice/secret1 is the account every test signs in with; bob is added only where a second
        // owner is needed.
        StandInAccounts.addUser("alice", "secret1")
    }

    @After
    fun stopServer() = StandInServer.stop()

    private fun AccountActivity.signInToCatalog() {
        signIn("alice", "secret1")
        // The catalog arrives after sign-in has finished, and a non-empty price marks it as shown.
        idleUntil("the catalog") { binding.tvBillingPrice.text.isNotEmpty() }
    }

    /** Pays for the selection; returns the order, once the browser was sent to its payment page. */
    private fun AccountActivity.pay(): StandInAccounts.Order {
        // Counting orders first makes the wait below see only the order this click creates, even
        // when earlier rounds left orders behind.
        val before = StandInAccounts.orders.size
        binding.btnBillingPay.performClick()
        // Waits for both the server's new order and the cancel button, so the screen has taken in
        // the checkout reply before the checks run.
        idleUntil("the checkout") { StandInAccounts.orders.size > before && binding.btnBillingCancel.isShown }
        val order = StandInAccounts.orders.last()
        // nextStartedActivity takes the intent off the shadow's queue, so a later call sees only
        // activities started after this one.
        val browser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(order.paymentUrl, browser.dataString)
        return order
    }

    private fun AccountActivity.text(id: Int) = getString(id)

    @Test
    fun checkoutOfTheChosenTariffOpensItsPaymentPageAndCancelEndsIt() {
        val activity = AccountScreen.open().get()
        val b = activity.binding
        activity.signInToCatalog()
        assertTrue(b.accountBillingContainer.isShown)
        assertTrue(b.tvBillingCurrentSubscription.text.startsWith(activity.text(R.string.account_billing_current_unknown)))
        assertEquals("1 month", b.dropdownBillingPeriod.text.toString())
        assertEquals("Standard", b.dropdownBillingTariff.text.toString())
        assertEquals("Price: 199 ₽", b.tvBillingPrice.text.toString())
        // Defaults once the catalog is in: first period, first tariff, SBP as method, and paying
        // allowed.
        assertTrue(b.radioBillingSbp.isChecked && b.btnBillingPay.isEnabled)

        // The dropdown listeners are called directly with position 1, as a tap on the second entry
        // would; the asserts below show what that picks.
        b.dropdownBillingPeriod.onItemClickListener.onItemClick(null, null, 1, 0L)
        b.dropdownBillingTariff.onItemClickListener.onItemClick(null, null, 1, 0L)
        b.radioBillingCard.performClick()
        assertEquals("3 months", b.dropdownBillingPeriod.text.toString())
        assertEquals("Family", b.dropdownBillingTariff.text.toString())
        // The button carries the total for the choice: 1047 ₽ for three months of Family, against
        // the 199 ₽ shown for one month of Standard.
        assertEquals("Pay 1047 ₽", b.btnBillingPay.text.toString())

        val order = activity.pay()
        // The server recorded the choice as plan 2 and tariff family, matching the second entries
        // picked above.
        assertEquals(2 to "family", order.planId to order.tariff)
        assertEquals(activity.text(R.string.account_billing_pending), b.tvBillingStatus.text.toString())
        assertFalse(b.btnBillingPay.isEnabled)
        val token = AccountSessionStore.load()!!.accessToken
        // The pending order is stored under the session's access token with the server's ref,
        // which is what lets a later screen find it again.
        assertEquals(order.ref, BillingPendingStore.loadOrder(token)!!.opaqueRef)

        b.btnBillingCancel.performClick()
        idleUntil { !b.btnBillingCancel.isShown }
        assertEquals("cancelled", order.status)
        assertEquals(activity.text(R.string.account_billing_cancelled), b.tvBillingStatus.text.toString())
        assertNull(BillingPendingStore.loadOrder(token))
        assertTrue(b.btnBillingPay.isEnabled)
    }

    @Test
    fun paymentReturnOfAFulfilledOrderSyncsTheSubscriptionAndTellsTheCaller() {
        // The payment page's return link opens the account screen.
        val viewLink = Intent(Intent.ACTION_VIEW, returnLink).addCategory(Intent.CATEGORY_BROWSABLE)
        val handlers = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(viewLink, 0)
        // Exactly one activity handles the return link, and it is AccountActivity, so the browser
        // lands back on this screen.
        assertEquals(AccountActivity::class.java.name, handlers.single().activityInfo.name)

        val controller = AccountScreen.open()
        val activity = controller.get()
        val b = activity.binding
        activity.signInToCatalog()
        // Kept so each round waits for the expiry text to change rather than for a fixed value.
        var expiryShown = b.tvAccountExpiry.text.toString()
        // A second purchase, after signing out and in again on the same screen, is handled the same way.
        repeat(2) {
            // Resets the result so the RESULT_OK check in this round proves it was set anew, the
            // second round included.
            activity.setResult(Activity.RESULT_CANCELED)
            val order = activity.pay()
            // Leaving for the browser and coming back polls the order: paid, not yet fulfilled.
            StandInAccounts.markOrderPaid(order.ref)
            controller.pause().resume()
            idleUntil { b.tvBillingStatus.text.toString() == activity.text(R.string.account_billing_paid) }
            StandInAccounts.markOrderFulfilled(order.ref)
            // Delivers the return link to the running screen, as the browser coming back would,
            // after the server marked the order fulfilled.
            controller.newIntent(Intent(Intent.ACTION_VIEW, returnLink))
            idleUntil("fulfilment") { b.tvBillingStatus.text.toString() == activity.text(R.string.account_billing_fulfilled) }
            val session = AccountSessionStore.load()!!
            // Fulfilment copies the order's expiry into the saved session and drops the pending
            // order under the current token.
            assertEquals(order.subscriptionExpiresAt, session.expireAtEpochSeconds)
            assertNull(BillingPendingStore.loadOrder(session.accessToken))
            assertEquals("/api/v1/account/subscription", StandInServer.received.last().path)
            // The screen shows the new expiry, and the caller learns that the subscription changed.
            idleUntil("the new expiry") { b.tvAccountExpiry.text.toString() != expiryShown }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(AccountActivity.EXTRA_SUBSCRIPTION_CHANGED, false))
            // Signing out and in again gives a new session, so the second round runs the flow with
            // a fresh token.
            b.btnAccountLogout.performClick()
            // Sign-out has finished once the login field is enabled again.
            idleUntil { b.etAccountLogin.isEnabled }
            activity.signInToCatalog()
            expiryShown = b.tvAccountExpiry.text.toString()
        }
    }

    @Test
    fun aPendingOrderResumesAfterARestartOnlyForItsOwner() {
        StandInAccounts.addUser("bob", "secret2")
        val first = AccountScreen.open()
        first.get().signInToCatalog()
        val order = first.get().pay()
        val aliceToken = AccountSessionStore.load()!!.accessToken
        // Destroying the screen leaves only stored state, so the next screen has to recover the
        // order from BillingPendingStore.
        first.pause().stop().destroy()

        val second = AccountScreen.open()
        val b = second.get().binding
        // Nothing is clicked: alice's saved session and pending order alone bring back the reopen
        // button and the pending status.
        idleUntil("the restored order") { b.btnBillingReopen.isShown }
        idleUntil { b.tvBillingStatus.text.toString() == second.get().text(R.string.account_billing_pending) }
        b.btnBillingReopen.performClick()
        var reopened: Intent? = null
        // The done check consumes the queued intent, so it keeps the intent in reopened the moment
        // one appears.
        idleUntil("the payment page") { shadowOf(second.get()).nextStartedActivity?.also { reopened = it } != null }
        assertEquals(order.paymentUrl, reopened!!.dataString)
        second.pause().stop().destroy()

        // Another account's session: the order is not offered to it, and is forgotten.
        runBlocking { AccountSessionStore.save(AccountApiClient.login("bob", "secret2")) }
        val third = AccountScreen.open()
        val b3 = third.get().binding
        idleUntil("bob's catalog") { b3.tvBillingPrice.text.isNotEmpty() }
        assertEquals("bob", b3.tvAccountUsername.text.toString())
        assertFalse(b3.btnBillingReopen.isShown || b3.btnBillingCancel.isShown)
        assertTrue(b3.btnBillingPay.isEnabled)
        // The pending order was dropped locally while the server still lists it as pending:
        // forgotten, not cancelled.
        assertNull(BillingPendingStore.loadOrder(aliceToken))
        assertEquals("pending", order.status)
    }

    @Test
    fun catalogFailureOffersARetry() {
        // Calls to the account host fail until healHost below, so the screen's catalog request
        // after sign-in fails.
        StandInServer.failHost("account.example")
        val activity = AccountScreen.open().get()
        val b = activity.binding
        activity.signIn("alice", "secret1")
        idleUntil { b.btnBillingRefresh.isShown }
        assertEquals(activity.text(R.string.account_billing_catalog_unavailable), b.tvBillingStatus.text.toString())
        assertEquals(activity.text(R.string.account_billing_retry_catalog), b.btnBillingRefresh.text.toString())
        assertFalse(b.btnBillingPay.isEnabled)
        StandInServer.healHost("account.example")
        b.btnBillingRefresh.performClick()
        idleUntil("the catalog") { b.tvBillingPrice.text.isNotEmpty() }
        assertEquals("", b.tvBillingStatus.text.toString())
        assertTrue(b.btnBillingPay.isEnabled && !b.btnBillingRefresh.isShown)
    }
}
