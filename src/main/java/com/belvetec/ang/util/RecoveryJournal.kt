/*
 * Keeps a journal of connection and recovery events for each app process, stored under a shared
 * directory in the app's files dir. `initialize` creates one `AsyncRecoveryJournal` writer, given
 * a factory that builds the storage files. `record` hands timestamped entries to that writer.
 * `readLines` and `clear` flush the writer before they touch the directory. Before `initialize`
 * runs, `record` drops events, `readLines` returns an empty list and `clear` does nothing.
 */
package com.belvetec.ang.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.FileInputStream

object RecoveryJournal {
    private const val DIRECTORY = "recovery_journal"

    enum class Event {
        CONNECTION_REQUESTED,
        RECOVERY_STARTED,
        RETRY_SCHEDULED,
        RETRY_SKIPPED,
        WAITING_FOR_NETWORK,
        NETWORK_AVAILABLE,
        NETWORK_LOST,
        CONNECTED,
        CORE_FAILURE,
        TUNNEL_FAILURE,
        STOP_REQUESTED,
        SERVICE_DESTROYED,
        PERMISSION_REVOKED,
        HEALTH_CHECK_FAILED,
        RECOVERY_SUCCEEDED,
    }

    enum class Reason {
        USER,
        RECONNECT_DISABLED,
        NO_NETWORK,
        STALE_REQUEST,
        CANDIDATES_EXHAUSTED,
        CORE_START_FAILED,
        CORE_STOPPED,
        TUNNEL_START_FAILED,
        TUNNEL_STOPPED,
        HEALTH_CHECK_FAILED,
        RETRY_PENDING,
        PERMISSION_REVOKED,
        CONFIGURATION_INVALID,
        NATIVE_UNAVAILABLE,
        REPAIR_IN_PROGRESS,
        SELECTION_PROCESS_MISSING,
        UNKNOWN,
    }

    /**
     * Volatile because `record` reads `writer` without the lock that `initialize` holds when it
     * sets it.
     */
    @Volatile
    private var writer: AsyncRecoveryJournal? = null

    @Volatile
    private var appContext: Context? = null

    @Synchronized
    fun initialize(context: Context) {
        // Repeated calls keep the first writer and context; later contexts are ignored.
        if (writer != null) return
        val applicationContext = context.applicationContext
        appContext = applicationContext
        writer = AsyncRecoveryJournal(storageFactory = { createFiles(applicationContext) })
    }

    // The journal owner is derived from the name of the current process.
    private fun createFiles(context: Context): RecoveryJournalFiles {
        // API 28+ asks the platform; older versions look up this pid among running processes; if
        // both yield null, `/proc/self/cmdline` is read instead.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        } ?: FileInputStream("/proc/self/cmdline").use { input ->
            val bytes = ByteArray(256)
            // `read` returns -1 at end of stream; clamping to 0 makes the name empty rather than
            // throwing.
            val length = input.read(bytes).coerceAtLeast(0)
            // The command line ends with a NUL, so only the text before it is kept.
            String(bytes, 0, length).substringBefore('\u0000')
        }
        // For example, a name ending in ":bg" gives "background"; any name not matched here
        // throws, so the factory fails.
        val owner = when {
            processName.endsWith(":RunSoLibV2RayDaemon") -> "daemon"
            processName.endsWith(":bg") -> "background"
            processName == context.packageName -> "main"
            else -> error("Unknown journal process")
        }
        return RecoveryJournalFiles(File(context.filesDir, DIRECTORY), owner, Process.myPid())
    }

    fun record(
        event: Event,
        reason: Reason? = null,
        attempt: Int? = null,
        delayMillis: Long? = null,
        automatic: Boolean? = null,
        networkAvailable: Boolean? = null,
        sessionToken: Long? = null,
    ) {
        // A null writer means `initialize` has not run, and the event is discarded.
        writer?.record(
            RecoveryJournalEntry(
                timestampMillis = System.currentTimeMillis(),
                event = event,
                reason = reason,
                attempt = attempt?.coerceAtLeast(0),
                delayMillis = delayMillis?.coerceAtLeast(0),
                automatic = automatic,
                networkAvailable = networkAvailable,
                sessionToken = sessionToken,
            )
        )
    }

    fun readLines(): List<String> {
        val context = appContext ?: return emptyList()
        // Flushes first, with a 1000 ms limit, so queued entries can reach the files before they
        // are read.
        writer?.flush(timeoutMillis = 1000)
        return RecoveryJournalFiles.readAll(File(context.filesDir, DIRECTORY))
    }

    fun clear() {
        val context = appContext ?: return
        // Flushes first, so queued entries are not written back after the files are cleared.
        writer?.flush(timeoutMillis = 1000)
        RecoveryJournalFiles.clearAll(File(context.filesDir, DIRECTORY))
    }
}
