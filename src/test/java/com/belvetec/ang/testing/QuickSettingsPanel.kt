/*
 * Shadows TileService so requests a tile sends to the system are captured in two shared lists that
 * tests inspect afterwards.
 */
package com.belvetec.ang.testing

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

/**
 * The system's quick-settings panel for tests: it records the tiles that asked to be refreshed and
 * the screens a tile opened (Robolectric has no status bar to take them). Use with
 * `@Config(shadows = [QuickSettingsPanel::class])`.
 */
@Implements(TileService::class)
class QuickSettingsPanel : ShadowTileService() {
    companion object {
        /**
         * The companion's lists are static, so entries from every tile accumulate across calls
         * within one JVM until something clears them.
         */
        val refreshRequests = mutableListOf<ComponentName>()
        val openedScreens = mutableListOf<Intent>()

        @JvmStatic
        @Implementation
        fun requestListeningState(context: Context, component: ComponentName) {
            // Appends under the list's lock, so requests made concurrently from several threads
            // are each kept.
            synchronized(refreshRequests) { refreshRequests += component }
        }
    }

    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        // Keeps the intent the PendingIntent wraps, so a test can check which screen would have
        // opened.
        openedScreens += shadowOf(pendingIntent).savedIntent
    }
}
