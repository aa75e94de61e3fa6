package com.belvetec.ang.service

import java.io.File
import java.io.FileNotFoundException

object NativeWorkerInspector {
    /** The single task named [workerName] other than the caller; none or several give null. */
    fun capture(workerName: String, callerTid: Int): NativeWorkerIdentity? = try {
        // An unreadable task directory gives no entries and so null.
        File("/proc/self/task").listFiles().orEmpty()
            .mapNotNull { taskDir ->
                val tid = taskDir.name.toIntOrNull()
                // The caller is excluded even if it shares the worker name.
                if (tid == callerTid) return@mapNotNull null
                // A task that exits after the listing is skipped, not an end to the scan.
                try {
                    if (taskDir.resolve("comm").readText().trim() == workerName) {
                        NativeWorkerIdentity.parseStat(taskDir.resolve("stat").readText())?.first
                    } else {
                        null
                    }
                } catch (_: FileNotFoundException) {
                    null
                }
            }
            .singleOrNull()
    } catch (_: Exception) {
        null
    }

    fun liveness(expected: NativeWorkerIdentity): NativeWorkerLiveness = try {
        val observed = NativeWorkerIdentity.parseStat(
            File("/proc/self/task/${expected.tid}/stat").readText(),
        )
        NativeWorkerLivenessPolicy.evaluate(
            expected = expected,
            observed = observed,
            lookupSucceeded = observed != null,
        )
    } catch (_: FileNotFoundException) {
        // A missing stat only counts as a lookup when the task listing is readable and lacks the tid.
        val taskListing = File("/proc/self/task").list()
        NativeWorkerLivenessPolicy.evaluate(
            expected = expected,
            observed = null,
            lookupSucceeded = taskListing != null && expected.tid.toString() !in taskListing,
        )
    } catch (_: Exception) {
        NativeWorkerLiveness.UNKNOWN
    }
}
