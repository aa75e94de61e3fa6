/*
 * Pumps Robolectric's paused main looper from the test thread while the app's other threads finish
 * and post their results back.
 */
package com.belvetec.ang.testing

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [done] holds, for work the app does on other threads and reports back
 * there; fails after 20 s. Each round moves its clock on by [step], so delayed work (order polling)
 * comes due; with [Duration.ZERO] only what is due now runs.
 */
fun idleUntil(what: String = "the screen to settle", step: Duration = Duration.ofMillis(50L), done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000L
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(step)
        // The real sleep gives those threads time to run; at 10 ms or more per round, 20 s allow
        // at most about 2000 rounds, moving the looper clock by up to 100 s at the default step.
        Thread.sleep(10L)
    }
    // Runs what the last round left due, so work posted just as done() turned true has also run
    // before returning.
    shadowOf(Looper.getMainLooper()).idle()
}
