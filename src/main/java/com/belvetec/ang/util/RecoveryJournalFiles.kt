/*
 * Writes recovery journal events as text lines into one log file per process, and reads all those
 * files back. append formats an entry with a UTC timestamp and only its non-null fields. When the
 * next line would exceed the size cap, append first moves the current log to a single previous
 * file and then adds the line. readAll collects the complete lines from every process's previous
 * and current files, sorted newest first, and clearAll deletes those same files.
 */
package com.belvetec.ang.util

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RecoveryJournalFiles(
    private val directory: File,
    private val process: String,
    private val pid: Int,
    private val maxFileBytes: Int = MAX_FILE_BYTES
) {
    /**
     * The timestamp has a fixed width and is in UTC, so comparing lines as plain strings in
     * readAll also orders them by time.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    init {
        require(process in PROCESS_NAMES)
        // The cap cannot exceed MAX_FILE_BYTES because readAll reads at most that many bytes from
        // each file.
        require(maxFileBytes in 512..MAX_FILE_BYTES)
    }

    fun append(entry: RecoveryJournalEntry, droppedEvents: Long = 0) {
        // The second isDirectory check covers mkdirs returning false because the directory was
        // created in the meantime.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Recovery journal directory unavailable")
        }
        val line = buildString {
            append(timestampFormat.format(Date(entry.timestampMillis)))
            append(" I/RecoveryJournal(")
            append(process)
            append("): pid=")
            append(pid)
            append(" event=")
            append(entry.event.name)
            entry.reason?.let { append(" reason=").append(it.name) }
            entry.attempt?.let { append(" attempt=").append(it) }
            entry.delayMillis?.let { append(" delay_ms=").append(it) }
            entry.automatic?.let { append(" automatic=").append(it) }
            entry.networkAvailable?.let { append(" network_available=").append(it) }
            entry.sessionToken?.let { append(" session=").append(it) }
            if (droppedEvents > 0) append(" dropped_events=").append(droppedEvents)
            append('\n')
        }.toByteArray(Charsets.UTF_8)
        // A line bigger than the whole cap could not fit even in an empty file, so it is dropped
        // without rotating.
        if (line.size > maxFileBytes) return
        // File.length() is 0 for a missing file, so the first write never rotates and appendBytes
        // creates the file.
        val current = File(directory, "$process.log")
        // Rotate: the current log replaces the previous one when the new line would not fit.
        if (current.length() + line.size > maxFileBytes) {
            // For example, with maxFileBytes 512, a 500-byte log plus a 20-byte line gives 520,
            // which is over 512, so the log moves to previous and the line starts a new file.
            val previous = File(directory, "$process.previous.log")
            // Deleting the old previous file first gives the rename a free target, so only one
            // older file is kept per process and its lines are discarded.
            if (previous.exists() && !previous.delete()) {
                throw IOException("Recovery journal rotation unavailable")
            }
            if (current.exists() && !current.renameTo(previous)) {
                throw IOException("Recovery journal rotation unavailable")
            }
        }
        current.appendBytes(line)
    }

    companion object {
        const val MAX_FILE_BYTES = 128 * 1024
        private val PROCESS_NAMES = setOf("main", "daemon", "background")

        private fun files(directory: File): List<File> =
            PROCESS_NAMES.flatMap { process ->
                listOf(File(directory, "$process.previous.log"), File(directory, "$process.log"))
            }

        fun readAll(directory: File): List<String> =
            files(directory).flatMap { file ->
                runCatching {
                    // A missing or unreadable file throws, and runCatching turns that into an
                    // empty list so the other files are still read.
                    file.inputStream().use { input ->
                        val buffer = ByteArray(MAX_FILE_BYTES)
                        var length = 0
                        // A single read may return fewer bytes than requested, so this loop keeps
                        // reading until the buffer is full or the stream ends.
                        while (length < buffer.size) {
                            val read = input.read(buffer, length, buffer.size - length)
                            if (read < 0) break
                            length += read
                        }
                        // The last piece is either empty (trailing newline) or an incomplete line.
                        String(buffer, 0, length, Charsets.UTF_8)
                            .split('\n')
                            .dropLast(1)
                    }
                }.getOrDefault(emptyList())
            }.sortedDescending()

        fun clearAll(directory: File) {
            // Each delete is wrapped on its own, so one failure does not stop the remaining files
            // from being deleted.
            files(directory).forEach { runCatching { it.delete() } }
        }
    }
}
