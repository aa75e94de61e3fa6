package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.work.WorkManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.widget.PawPowerButton
import com.belvetec.ang.viewmodel.VpnUiState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The program's start, and the README's start command: the stand-in servers come up, Android
 * creates AngApplication and launches the launcher activity; the visible screen is printed and
 * drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun appStartsOnTheMainScreen() {
        StandInServer.start()
        try {
            showMainScreen()
        } finally {
            // Tests in other Robolectric sandboxes start their own copy on the same port.
            StandInServer.stop()
        }
    }

    private fun showMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // AngApplication.onCreate ran: storage, the app's managed subscription, WorkManager.
        assertSame(app, AngApplication.application)
        assertNotNull(MmkvManager.decodeSubscription(SettingsManager.MANAGED_SUBSCRIPTION_ID))
        WorkManager.getInstance(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val power = activity.findViewById<PawPowerButton>(R.id.btn_power)
        assertTrue(power.isShown && power.isEnabled)
        // The service process answered the state query: nothing runs.
        assertEquals(VpnUiState.OFF, power.state)

        val root = activity.window.decorView
        val screen = buildString { describe(root, this) }
        println("Main screen:\n$screen")
        assertTrue(screen, "Not connected" in screen && "Location: Automatic" in screen && "Account" in screen)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** One line per visible text or control, with its state. */
    private fun describe(view: View, out: StringBuilder) {
        if (!view.isShown) return
        val state = listOfNotNull(
            if (view.isEnabled) "enabled" else "disabled",
            (view as? CompoundButton)?.let { if (it.isChecked) "checked" else "unchecked" }
        ).joinToString(", ")
        when {
            view is PawPowerButton -> out.append("[power button: ${view.state}, $state]\n")
            view is TextView && view.text.isNotBlank() ->
                out.append(if (view.isClickable) "[${view.text}: $state]\n" else "${view.text}\n")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it), out) }
    }
}
