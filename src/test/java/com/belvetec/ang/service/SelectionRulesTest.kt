/*
 * Checks three selection policies without Android, inside runBlocking: whether a node's probe
 * history calls for confirmation, how a winner and its fallback list are picked from a speed
 * ranking, and when a running download should switch nodes.
 */
package com.belvetec.ang.service

import com.belvetec.ang.service.DownloadSpeedSelection.Result
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules automatic selection rests on: the winner and its fallbacks, and switching. */
class SelectionRulesTest {
    /** A node with mostly failures must confirm; fallbacks follow the ranking without such nodes; a switch needs both gains. */
    @Test
    fun winnerChoiceAndSwitch() = runBlocking {
        assertTrue(TransportReliabilityPolicy.needsConfirmation(listOf(false, true, false)))
        assertFalse(TransportReliabilityPolicy.needsConfirmation(listOf(false, false)))
        val ranking = listOf(Result("a", 900), Result("b", 800), Result("c", 700), Result("d", 600), Result("e", 500), Result("f", 400))
        val confirmed = mutableListOf<String>()
        // The first predicate marks "a" and "c" as needing confirmation, and the second records
        // each confirmation and refuses it. So "a" is confirmed and dropped, and "b" wins without
        // confirming. "c" appears in no list, and "d" to "f" follow in rank order.
        val choice = RankedWinnerPolicy.choose(ranking, { it == "a" || it == "c" }, { confirmed += it; false })!!
        assertEquals("b", choice.winner.guid)
        assertEquals(listOf("a"), confirmed)
        assertEquals(listOf("d", "e", "f"), choice.fallbackGuids)
        // A one-entry ranking whose only node fails confirmation leaves no winner, so choose
        // returns null.
        assertNull(RankedWinnerPolicy.choose(ranking.take(1), { true }, { false }))

        // 100,000 to 400,000 passes both limits. In the next line, 340,000 gains 240,000, which is
        // under 250,000. After that, 1,000,000 to 1,280,000 gains 28%, which is under 30. The same
        // guid never switches, however fast.
        assertTrue(DownloadSwitchPolicy.shouldSwitch("a", 100_000, "b", 400_000, 30, 250_000))
        assertFalse(DownloadSwitchPolicy.shouldSwitch("a", 100_000, "b", 340_000, 30, 250_000))
        assertFalse(DownloadSwitchPolicy.shouldSwitch("a", 1_000_000, "b", 1_280_000, 30, 250_000))
        assertFalse(DownloadSwitchPolicy.shouldSwitch("b", 100_000, "b", 900_000, 30, 250_000))
    }
}
