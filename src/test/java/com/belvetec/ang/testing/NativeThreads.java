/*
 * Replaces Robolectric's Process.myTid so thread ids compare the way native code sees them,
 * letting a monitor tell threads apart by kernel id.
 */
package com.belvetec.ang.testing;

import android.os.Process;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The device's thread ids for tests: Process.myTid() answers the calling thread's kernel id, as on
 * a device (Robolectric answers the Java thread id), so the HEV worker's liveness monitor can tell
 * its native worker from the caller. Use with {@code @Config(shadows = [NativeThreads::class])}.
 * (Java, since Kotlin cannot hide ShadowProcess's static myTid.)
 */
@Implements(Process.class)
public class NativeThreads extends ShadowProcess {
    @Implementation
    protected static int myTid() {
        try {
            // On Linux /proc/thread-self links to the calling thread's task directory, so the
            // resolved name is its id: /proc/1234/task/1240 gives 1240.
            return Integer.parseInt(new File("/proc/thread-self").getCanonicalFile().getName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
