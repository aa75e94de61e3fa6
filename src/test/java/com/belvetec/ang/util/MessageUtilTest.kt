package com.belvetec.ang.util

import com.belvetec.ang.dto.AppUpdateManifest
import com.belvetec.ang.dto.TestServiceMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageUtilTest {
    /** The test service gets its message as extra "content"; screens get tagged broadcasts. */
    @Test
    fun messagesReachTheTestServiceAndTheScreens() {
        val app = RuntimeEnvironment.getApplication()
        val message = TestServiceMessage(7, "sub", listOf("g"), true, 12, "", "req")
        assertTrue(MessageUtil.sendMsg2TestService(app, message))
        val started = shadowOf(app).nextStartedService
        assertEquals("com.belvetec.ang.service.CoreTestService", started.component!!.className)
        assertEquals(message, started.getSerializableExtra("content", TestServiceMessage::class.java))

        MessageUtil.sendMsg2UI(app, 8, 3)
        MessageUtil.sendAutoSelectionUi(app, 74, "0", "req")
        val (count, finished) = shadowOf(app).broadcastIntents.takeLast(2)
        assertEquals(app.packageName, count.`package`)
        assertEquals(8, count.getIntExtra("key", 0))
        assertEquals(3, count.getSerializableExtra("content", Integer::class.java))
        assertEquals(MessageUtil.ACTION_UI, finished.action)
        assertEquals("0", finished.getStringExtra("content"))
        assertEquals("req", finished.getStringExtra("fluffy_auto_selection_request_id"))
    }

    /** Fields an update manifest leaves out keep their declared defaults. */
    @Test
    fun missingJsonFieldsKeepTheirDefaults() {
        val manifest = JsonUtil.fromJsonSafe("""{"versionCode":5,"versionName":"1.1"}""", AppUpdateManifest::class.java)!!
        assertEquals(1, manifest.schemaVersion)
        assertEquals(24, manifest.minSdk)
        assertTrue(manifest.apks.isEmpty())
        assertNull(JsonUtil.fromJsonSafe("{", AppUpdateManifest::class.java))
    }
}
