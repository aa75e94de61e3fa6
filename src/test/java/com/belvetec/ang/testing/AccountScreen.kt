package com.belvetec.ang.testing

import android.content.Intent
import android.os.Looper
import java.time.Duration
import com.belvetec.ang.ui.AccountActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the account screen against the stand-in server: its account calls run on IO threads and
 * report back on the main looper, which a test has to run until the screen got there.
 */
object AccountScreen {
    fun open(intent: Intent? = null): ActivityController<AccountActivity> =
        Robolectric.buildActivity(AccountActivity::class.java, intent).setup()

    /**
     * Runs the main looper until [done] holds; fails after 20 s. Its clock moves on 50 ms a round,
     * so delayed work (order polling) comes due.
     */
    fun idleUntil(what: String = "the screen to settle", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L))
            Thread.sleep(10L)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fills the login form and signs in; returns once the screen is no longer busy. */
    fun AccountActivity.signIn(login: String, password: String) {
        binding.etAccountLogin.setText(login)
        binding.etAccountPassword.setText(password)
        binding.btnAccountLogin.performClick()
        idleUntil("sign-in") { binding.btnAccountLogin.isEnabled }
    }
}
