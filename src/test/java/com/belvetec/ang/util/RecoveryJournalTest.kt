package com.belvetec.ang.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RecoveryJournalTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun entry(at: Long, event: RecoveryJournal.Event = RecoveryJournal.Event.CONNECTED) =
        RecoveryJournalEntry(timestampMillis = at, event = event)

    /** The app's journal records events from the main process and reads them back. */
    @Test
    fun recordAndReadThroughTheJournal() {
        RecoveryJournal.initialize(RuntimeEnvironment.getApplication())
        RecoveryJournal.record(
            RecoveryJournal.Event.RETRY_SCHEDULED,
            reason = RecoveryJournal.Reason.NO_NETWORK,
            attempt = -3,
            delayMillis = 5_000,
            automatic = true,
        )
        val line = RecoveryJournal.readLines().single()
        assertTrue(line, line.matches(Regex(
            "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z I/RecoveryJournal\\(main\\): pid=\\d+ " +
                "event=RETRY_SCHEDULED reason=NO_NETWORK attempt=0 delay_ms=5000 automatic=true"
        )))
        RecoveryJournal.clear()
        assertEquals(emptyList<String>(), RecoveryJournal.readLines())
    }

    /** A full file becomes the previous one; each process keeps two files and reads come newest first. */
    @Test
    fun filesRotateAndReadNewestFirst() {
        val dir = folder.newFolder("journal")
        val main = RecoveryJournalFiles(dir, "main", 7, maxFileBytes = 512)
        (0 until 20).forEach { main.append(entry(it * 1_000L)) }
        RecoveryJournalFiles(dir, "daemon", 8).append(entry(30_000L, RecoveryJournal.Event.CORE_FAILURE), droppedEvents = 2)

        assertTrue(File(dir, "main.previous.log").length() in 1..512)
        assertTrue(File(dir, "main.log").length() in 1..512)
        val lines = RecoveryJournalFiles.readAll(dir)
        assertTrue(lines.first(), lines.first().endsWith("(daemon): pid=8 event=CORE_FAILURE dropped_events=2"))
        assertTrue(lines[1].startsWith("1970-01-01T00:00:19.000Z I/RecoveryJournal(main): pid=7 event=CONNECTED"))
        assertEquals(lines.sortedDescending(), lines)
        assertTrue(lines.size < 21)

        // A line that could never fit is dropped; unknown processes and sizes are refused.
        RecoveryJournalFiles(dir, "background", 9, maxFileBytes = 512).append(
            RecoveryJournalEntry(0, RecoveryJournal.Event.CONNECTED, sessionToken = Long.MAX_VALUE), droppedEvents = Long.MAX_VALUE
        )
        assertThrows(IllegalArgumentException::class.java) { RecoveryJournalFiles(dir, "other", 1) }
        assertThrows(IllegalArgumentException::class.java) { RecoveryJournalFiles(dir, "main", 1, maxFileBytes = 100) }

        RecoveryJournalFiles.clearAll(dir)
        assertEquals(emptyList<String>(), RecoveryJournalFiles.readAll(dir))
    }

    /** Entries lost to a storage failure are counted and reported on the next line written. */
    @Test
    fun asyncWriterCountsDroppedEntries() {
        val dir = folder.newFolder("async")
        var attempts = 0
        val journal = AsyncRecoveryJournal(storageFactory = {
            if (attempts++ == 0) throw IOException("not yet")
            RecoveryJournalFiles(dir, "background", 3)
        })
        journal.record(entry(1_000L))
        journal.record(entry(2_000L, RecoveryJournal.Event.NETWORK_LOST))
        assertTrue(journal.flush(timeoutMillis = 5_000))
        assertEquals(
            listOf("1970-01-01T00:00:02.000Z I/RecoveryJournal(background): pid=3 event=NETWORK_LOST dropped_events=1"),
            RecoveryJournalFiles.readAll(dir),
        )
        assertTrue(journal.closeAndAwait(5_000))
        assertFalse(journal.flush(timeoutMillis = 100))
    }
}
