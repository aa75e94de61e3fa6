/*
 * Checks the rules for replaying a cached automatic-selection winner. They cover the fingerprint
 * of the candidate list it was chosen from, its age against a lifetime, and whether its figures
 * are real. They also cover whether it may lead a fastest selection, and whether new measurements
 * still come close enough to the saved ones. The shared entry was saved at 10 000 ms from three
 * candidates, with 300 ms latency and 65 536 bytes in 1 000 ms, and each case changes one field or
 * argument from it.
 */
package com.belvetec.ang.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoSelectionCachePolicyTest {
    private val guids = listOf("a", "b", "c")
    private val entry = AutoSelectionCacheEntry(
        guid = "b",
        savedAtEpochMillis = 10_000,
        candidateFingerprint = AutoSelectionCachePolicy.fingerprint(guids, "prod"),
        medianLatencyMillis = 300,
        transferDurationMillis = 1_000,
        transferBytes = 65_536,
    )

    /** A saved winner is replayed only for the same candidate set, within its lifetime, with real figures. */
    @Test
    fun cachedWinnerIsReplayedOnlyWhenStillValid() {
        // The fingerprint ignores order, blank guids and duplicates, and it ignores case and
        // surrounding spaces in the second argument, so these inputs match the entry's.
        assertEquals(AutoSelectionCachePolicy.fingerprint(listOf("c", "", "a", "b", "a"), " PROD "), entry.candidateFingerprint)
        // Leaving out the second argument gives a different fingerprint.
        assertNotEquals(AutoSelectionCachePolicy.fingerprint(guids), entry.candidateFingerprint)
        fun usable(e: AutoSelectionCacheEntry = entry, candidates: List<String> = guids, now: Long = 15_000, ttl: Long = 5_000) =
            AutoSelectionCachePolicy.usableEntry(e, candidates, now, ttl, "prod")
        // At 15 000 the entry is exactly 5 000 ms old, which is the lifetime itself, and it is
        // still usable; one millisecond later it is not.
        assertSame(entry, usable())
        assertNull(usable(now = 15_001))
        // A time before the save is rejected, and so is a zero lifetime.
        assertNull(usable(now = 9_999))
        assertNull(usable(ttl = 0))
        // Dropping one candidate changes the fingerprint, and a winner outside the list is refused
        // as well.
        assertNull(usable(candidates = listOf("a", "b")))
        assertNull(usable(e = entry.copy(guid = "z")))
        // Zero transferred bytes pass only for an availability-only entry, and even that entry
        // still needs a latency.
        assertNull(usable(e = entry.copy(transferBytes = 0)))
        assertEquals(true, usable(e = entry.copy(transferBytes = 0, availabilityOnly = true))?.availabilityOnly)
        assertNull(usable(e = entry.copy(medianLatencyMillis = 0, availabilityOnly = true)))
        // Leading a fastest selection takes a measured transfer; a reserve winner leads only without primaries.
        assertTrue(AutoSelectionCachePolicy.canTrust(guids, entry))
        // An availability-only winner cannot lead, and neither can any winner when it is the only
        // candidate.
        assertFalse(AutoSelectionCachePolicy.canTrust(guids, entry.copy(availabilityOnly = true)))
        assertFalse(AutoSelectionCachePolicy.canTrust(listOf("a"), entry))
        // Partitioned as a reserve beside primaries, "b" may not be preferred; as the only
        // candidate it may.
        assertFalse(AutoSelectionCostPolicy.canPrefer("b", AutoSelectionCostPolicy.partition(guids) { it == "b" }))
        assertTrue(AutoSelectionCostPolicy.canPrefer("b", AutoSelectionCostPolicy.partition(listOf("b")) { it == "b" }))
    }

    /** A cached winner stays while its latency is within 3x (at least 1.2 s) and speed at least a third. */
    @Test
    fun cachedQualityBounds() {
        fun ok(samples: List<Long>, duration: Long? = 1_000, bytes: Int = 65_536) =
            AutoSelectionCachePolicy.qualityStillAcceptable(entry, samples, duration, bytes)
        // The latency bound is the larger of 3 x 300 and 1 200, so 1 200 ms. The two samples
        // average 1 100 here and 1 250 on the next line.
        assertTrue(ok(listOf(900, 1_300)))
        assertFalse(ok(listOf(1_000, 1_500)))
        // The saved speed is 65 536 bytes in 1 000 ms, and 3 000 ms is exactly a third of it, so
        // it passes while 3 001 fails.
        assertTrue(ok(listOf(100, 200), duration = 3_000))
        assertFalse(ok(listOf(100, 200), duration = 3_001))
        // A single sample fails, and so does a zero sample, a missing duration or zero bytes.
        assertFalse(ok(listOf(100)))
        assertFalse(ok(listOf(100, 0)))
        assertFalse(ok(listOf(100, 200), duration = null))
        assertFalse(ok(listOf(100, 200), bytes = 0))
    }
}
