package com.belvetec.ang.testing;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock stands still between looper steps; probes time requests by elapsedRealtime,
 * which this makes the real clock. The looper keeps Robolectric's clock (uptimeMillis).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealElapsedClock extends ShadowPausedSystemClock {
    @Implementation
    protected static long elapsedRealtime() {
        return System.nanoTime() / 1_000_000L;
    }
}
