/*
 * Checks the update screen against StandInServer and StandInUpdates. Opening the screen shows the
 * installed version. Each click on the check row replaces that text with the answer for the
 * release StandInUpdates currently offers. The release is changed between clicks, so all three
 * answers come from one server run.
 */
package com.belvetec.ang.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belvetec.ang.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.StandInUpdates

@RunWith(RobolectricTestRunner::class)
class CheckUpdateActivityTest {
    /**
     * The update screen asks the update server: a newer release shows its version and notes, the
     * installed one says none is newer, a release this Android cannot run shows why.
     */
    @Test
    fun updateCheckShowsTheNewerVersionOrNone() {
        StandInServer.start()
        StandInServer.reset()
        try {
            // Kept apart so the finally block resets and stops the server whichever assertion
            // fails.
            checkTheUpdates()
        } finally {
            // Tests in other Robolectric sandboxes start their own copy on the same port.
            StandInServer.reset()
            StandInServer.stop()
        }
    }

    private fun checkTheUpdates() {
        val activity = Robolectric.buildActivity(CheckUpdateActivity::class.java).setup().get()
        val version = activity.findViewById<TextView>(R.id.tv_version)
        assertEquals("Installed version: 0.7.78", version.text.toString())

        val row = activity.findViewById<View>(R.id.layout_check_update)
        // Clicks the row, then idles the main looper every 20 ms, for up to 10 seconds, until the
        // row is enabled again. It then returns the version text, or whatever the text is when the
        // time runs out.
        fun check(): String {
            row.performClick()
            // The row is enabled again once the answer is shown.
            val deadline = System.currentTimeMillis() + 10_000L
            while (!row.isEnabled && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return version.text.toString()
        }
        assertEquals("No newer version than 0.7.78", check())
        StandInUpdates.release = StandInUpdates.Release(2L, "0.7.79", releaseNotes = "Faster connects")
        assertEquals("Version 0.7.79 is available\n\nFaster connects", check())
        // minSdk 99 is above the Android level the screen runs on, so the answer is the
        // unsupported-release message.
        StandInUpdates.release = StandInUpdates.Release(3L, "0.8.0", minSdk = 99)
        assertEquals("Could not check for updates: Новая версия не поддерживает этот Android", check())
    }
}
