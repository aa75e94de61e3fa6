/*
 * Checks FastestServerSelector's ranking steps. Servers are grouped by the node named in their
 * remark, and finalists are picked from the first latency probes. Candidates are scored from
 * latency samples and download time to choose a winner and a fallback, and to decide which
 * candidates stay in play. The scores built in the second test, lossy at 1 425 ms and steady at
 * 700 ms, serve as the reference for the preview and beat checks.
 */
package com.belvetec.ang.service

import com.belvetec.ang.service.FastestServerSelector.Candidate
import com.belvetec.ang.service.FastestServerSelector.InitialProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FastestServerSelectorTest {
    private val remarks = mapOf(
        "a1" to "DE1 | Germany | fast", "a2" to "de1 | Germany | alt", "a3" to "DE1 | Germany | tcp",
        "b1" to "NL2 | Netherlands | fast", "c1" to "plain name", "d1" to "FR3 | France | fast",
    )

    /**
     * The group key of a guid, computed from its remark in the map above.
     */
    private fun groupOf(guid: String) = FastestServerSelector.groupKey(guid, remarks.getValue(guid))

    /** Finalists as the worker builds them: answered probes only, the fastest of distinct nodes first. */
    @Test
    fun finalistsSpreadOverNodesAndOrderFollowsGroups() {
        // A remark without the node pattern falls back to a key made from the guid.
        assertEquals("guid:c1", groupOf("c1"))
        // "DE1" and "de1" share a group, so the node match ignores case.
        assertEquals(groupOf("a1"), groupOf("a2"))
        // d1 at -1 never answered and is left out.
        val latency = mapOf("a1" to 50L, "a2" to 60L, "a3" to 70L, "b1" to 120L, "c1" to 200L, "d1" to -1L)
        val probes = latency.map { (guid, ms) -> InitialProbe(guid, groupOf(guid), ms) }
        // The last argument is how many distinct nodes first give their fastest, and the remaining
        // places fill by latency. With 2 this gives a1 and b1, then a2; with 3 it gives a1, b1 and
        // c1; with 1, DE1's three servers.
        assertEquals(listOf("a1", "a2", "b1"), FastestServerSelector.chooseFinalists(probes, 3, 2))
        assertEquals(listOf("a1", "b1", "c1"), FastestServerSelector.chooseFinalists(probes, 3, 3))
        assertEquals(listOf("a1", "a2", "a3"), FastestServerSelector.chooseFinalists(probes, 3, 1))
        // When only unanswered probes are given, nothing is chosen.
        assertEquals(emptyList<String>(), FastestServerSelector.chooseFinalists(probes.filter { it.guid == "d1" }, 3, 1))
        // The first member of each group comes in order, then the others follow, with the
        // duplicate b1 dropped.
        assertEquals(
            listOf("a1", "b1", "c1", "a2", "a3"),
            FastestServerSelector.preferDistinctGroups(listOf("a1", "a2", "b1", "a3", "c1", "b1"), ::groupOf),
        )
    }

    /** Scores add jitter and lost samples to the median; only a completed transfer wins, else the fallback. */
    @Test
    fun winnerNeedsTransferAndScoreCountsJitterAndFailures() {
        // The successful samples 100, 110 and 120 give a median of 110. The steps 100 to 120 to
        // 110 average 15 for jitter, the lost sample adds 1 000 and the transfer adds 300.
        val lossy = Candidate("lossy", listOf(100L, 120L, -1L, 110L), expectedSamples = 4, downloadDurationMillis = 300L)
        assertEquals(110L, lossy.medianLatencyMillis)
        assertEquals(15L, lossy.jitterMillis)
        assertEquals(1, lossy.failedLatencySamples)
        assertEquals(110L + 15L + 1_000L + 300L, lossy.scoreMillis)
        // Steady scores 300 + 0 + 400 = 700, the best here.
        val steady = Candidate("steady", listOf(300L, 300L, 300L, 300L), 4, 400L)
        val quickNoTransfer = Candidate("quick", listOf(40L, 40L, 40L, 40L), 4, null)
        val dead = Candidate("dead", listOf(-1L, -1L), 4, null)
        assertNull(dead.medianLatencyMillis)
        // quick has no transfer and dead has no latency, so steady at 700 beats lossy at 1 425.
        assertEquals(steady.guid, FastestServerSelector.chooseWinner(listOf(lossy, quickNoTransfer, dead, steady))?.guid)
        // b (50 + 50) and a (60 + 40) tie at 100, and a is chosen.
        assertEquals("a", FastestServerSelector.chooseWinner(listOf(Candidate("b", listOf(50L), 1, 50L), Candidate("a", listOf(60L), 1, 40L)))?.guid)
        assertNull(FastestServerSelector.chooseWinner(listOf(quickNoTransfer, dead)))
        // Without a transfer, the fallback takes the lowest latency, quick at 40 ms; dead has
        // none.
        assertEquals(quickNoTransfer.guid, FastestServerSelector.chooseFallback(listOf(dead, quickNoTransfer, steady))?.guid)
        assertNull(FastestServerSelector.chooseFallback(listOf(dead)))
        // Previewing stops once even an instant transfer cannot reach the best score (700 ms).
        assertTrue(FastestServerSelector.canStillAffectPreview(Candidate("p", listOf(700L), 1, null), steady))
        // A 700 ms latency with an instant transfer only ties steady's 700, and that still counts;
        // 701 does not.
        assertFalse(FastestServerSelector.canStillAffectPreview(Candidate("p", listOf(701L), 1, null), steady))
        assertFalse(FastestServerSelector.canStillAffectPreview(dead, steady))
        // A preview score is the floor of the full-transfer score.
        assertTrue(FastestServerSelector.canStillBeat(Candidate("f", listOf(200L), 1, 500L), steady))
        // 200 + 500 = 700 ties steady and can still beat it, while 501 cannot.
        assertFalse(FastestServerSelector.canStillBeat(Candidate("f", listOf(200L), 1, 501L), steady))
        // Only candidates with a completed transfer are returned, lossy before steady even though
        // steady scores better.
        assertEquals(
            listOf("lossy", "steady"),
            FastestServerSelector.chooseExtendedTransferCandidates(listOf(steady, quickNoTransfer, lossy, dead)).map { it.guid },
        )
    }
}
