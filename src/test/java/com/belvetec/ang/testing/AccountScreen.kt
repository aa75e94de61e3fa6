/*
 * Opens the account activity under Robolectric and signs in through its real login form, as a user
 * would; signIn leans on idleUntil to turn the main looper until the asynchronous sign-in has come
 * back.
 */
package com.belvetec.ang.testing

import android.content.Intent
import com.belvetec.ang.ui.AccountActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Drives the account screen against the stand-in server: its account calls run on IO threads and
 * report back on the main looper, which a test has to run until the screen got there ([idleUntil]).
 */
object AccountScreen {
    /**
     * setup() runs the activity through create, start, resume and visible, so the returned screen
     * is already laid out.
     */
    fun open(intent: Intent? = null): ActivityController<AccountActivity> =
        Robolectric.buildActivity(AccountActivity::class.java, intent).setup()

    /** Fills the login form and signs in; returns once the screen is no longer busy. */
    fun AccountActivity.signIn(login: String, password: String) {
        binding.etAccountLogin.setText(login)
        binding.etAccountPassword.setText(password)
        binding.btnAccountLogin.performClick()
        idleUntil("sign-in") { binding.btnAccountLogin.isEnabled }
    }
}
