/*
 * Splits Robolectric's paused clock: elapsedRealtime follows the machine's monotonic time while
 * the inherited methods keep the paused looper time.
 */
package com.belvetec.ang.testing;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock stands still between looper steps, and probes time their requests by
 * elapsedRealtime: this shadow gives them the real time, while the looper keeps Robolectric's own
 * uptime, which screens need to lay out and to run their posted work.
 */
@Implements(SystemClock.class)
public class RealElapsedClock extends ShadowPausedSystemClock {
    @Implementation
    protected static long elapsedRealtime() {
        // Nanoseconds to milliseconds: 2_500_000_000 ns gives 2500; the origin is arbitrary, so
        // only differences between readings mean anything.
        return System.nanoTime() / 1_000_000L;
    }
}
