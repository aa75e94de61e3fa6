/*
 * Checks that BoundedProbeResources caps how many probe values are open at once. A slot comes back
 * only when a start yields nothing, throws or is cancelled, or when close disposes the value
 * successfully. Both executors run tasks on the calling thread, so each open and close finishes
 * before the next line runs.
 */
package com.belvetec.ang.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

class BoundedProbeResourcesTest {
    private val direct = Executor { it.run() }

    /** At most `maximum` probe cores live at once; a slot comes back only once its core is disposed. */
    @Test
    fun capacityIsHeldUntilDisposed() {
        val disposed = mutableListOf<String>()
        val resources = BoundedProbeResources<String>(
            maximum = 1,
            dispose = { value -> disposed += value; value != "stuck" },
            startupExecutor = direct,
            cleanupExecutor = direct,
        )
        // Each open gets a fresh 200 ms deadline.
        val deadline = { ProbeDeadline.after(200) }
        val first = resources.open(deadline(), { false }) { "core-1" }!!
        assertEquals("core-1", first.value)
        // With maximum 1 and core-1 still open, the next open returns null.
        assertNull(resources.open(deadline(), { false }) { "core-2" })
        first.close()
        // A second close does not dispose the value again.
        first.close()
        assertEquals(listOf("core-1"), disposed)

        // A start that gives nothing or throws returns its slot at once.
        assertNull(resources.open(deadline(), { false }) { null })
        // A throwing start reaches the caller wrapped in ExecutionException.
        assertThrows(ExecutionException::class.java) { resources.open(deadline(), { false }) { error("start failed") } }
        // A cancel check that returns true also yields null.
        assertNull(resources.open(deadline(), { true }) { "cancelled" })

        // A failed dispose keeps the slot, so capacity stays reduced.
        resources.open(deadline(), { false }) { "stuck" }!!.close()
        assertNull(resources.open(deadline(), { false }) { "core-3" })
        assertEquals(listOf("core-1", "stuck"), disposed)
    }
}
