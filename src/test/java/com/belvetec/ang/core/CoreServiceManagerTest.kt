package com.belvetec.ang.core

import android.app.Service
import android.content.Intent
import android.os.ParcelFileDescriptor
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.MessageUtil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the VPN jobs rest on: which session owns the core, stops and their callback, reloads. */
@RunWith(RobolectricTestRunner::class)
class CoreServiceManagerTest {
    class HostService : Service() {
        override fun onBind(intent: Intent?) = null
    }

    /** A VPN service session as CoreVpnService presents itself; [onServiceRead] runs at the next read of [service]. */
    private class Session(private val host: Service) : ServiceControl {
        var onServiceRead: (() -> Unit)? = null
        override val service: Service
            get() = host.also { onServiceRead?.also { onServiceRead = null }?.invoke() }
        override val isTransportActive = true
        override fun startService() = Unit
        override fun stopService() = Unit
        override fun vpnProtect(socket: Int) = true
    }

    private val context = RuntimeEnvironment.getApplication()
    private val host = Robolectric.buildService(HostService::class.java).create().get()
    private val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    private val sessions = mutableListOf<Pair<Session, Long>>()

    @Before
    fun storeSelectedServer() {
        MmkvManager.encodeProfileDirect("s1", JsonUtil.toJson(VlessFmt.parse("vless://id@127.0.0.1:9?security=none#S1")!!))
        MmkvManager.setSelectServer("s1")
    }

    @After
    fun endSessionsAndCloseTun() {
        sessions.forEach { (session, token) -> CoreServiceManager.detachService(session, token) }
        tun.close()
    }

    private fun attach() = Session(host).let { it to CoreServiceManager.attachService(it) }.also(sessions::add)

    @Test
    fun sessionTokensDecideWhoStartsAndStopsTheCore() {
        val (old, oldToken) = attach()
        val (current, token) = attach()
        // A newer attach supersedes the older session: it can neither claim nor detach anything.
        assertFalse(CoreServiceManager.isServiceSessionAttached(old, oldToken))
        assertFalse(CoreServiceManager.startCoreLoop(old, oldToken, tun))
        assertFalse(CoreServiceManager.detachService(old, oldToken))
        assertSame(current, CoreServiceManager.getAttachedServiceControl())

        assertTrue(CoreServiceManager.startCoreLoop(current, token, tun))
        assertTrue(CoreServiceManager.ownsServiceLifecycle(current, token))
        assertTrue(CoreServiceManager.isServiceLifecycleActive(current, token) && CoreServiceManager.isServiceLifecycleActive())
        assertTrue(CoreServiceManager.isRunning())
        assertEquals("s1", CoreServiceManager.getRunningServerGuid())

        // Stop reports whether its callback comes: only for the owner's running core, and once.
        var stopped = 0
        assertFalse(CoreServiceManager.stopCoreLoop(old, oldToken) { stopped++ })
        assertTrue(CoreServiceManager.stopCoreLoop(current, token) { stopped++ })
        assertEquals(1, stopped)
        assertFalse(CoreServiceManager.isRunning() || CoreServiceManager.isServiceLifecycleActive())
        assertFalse(CoreServiceManager.stopCoreLoop(current, token) { stopped++ })
        assertEquals(1, stopped)
        assertTrue(CoreServiceManager.detachService(current, token))
        assertNull(CoreServiceManager.getAttachedServiceControl())
    }

    @Test
    fun aReloadEqualToOneUnderWayIsCoveredByIt() {
        val (session, token) = attach()
        assertTrue(CoreServiceManager.startCoreLoop(session, token, tun))
        val broadcasts = shadowOf(context).broadcastIntents
        fun coreStarts() = broadcasts.count { it.action == MessageUtil.ACTION_UI && it.getIntExtra(MessageUtil.EXTRA_KEY, 0) == 31 }
        val startsBefore = coreStarts()

        // A second request arrives while the first builds its config.
        var nested: Boolean? = null
        session.onServiceRead = { nested = CoreServiceManager.reloadVService(context) }
        assertTrue(CoreServiceManager.reloadVService(context))
        assertEquals(true, nested)
        assertEquals(startsBefore + 1, coreStarts())
        assertTrue(CoreServiceManager.isRunning())

        // Without a core of its own in this process, and no VPN service elsewhere, nothing reloads.
        assertTrue(CoreServiceManager.stopCoreLoop(session, token) {})
        assertFalse(CoreServiceManager.reloadVService(context))
    }
}
