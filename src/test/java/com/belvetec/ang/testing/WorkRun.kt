/*
 * Runs WorkManager work by hand: spec looks up the unfinished WorkSpec of a unique name on
 * WorkManager's task thread, run starts it through the processor and waits on an execution
 * listener while turning the main looper, and state reports the latest recorded state.
 */
package com.belvetec.ang.testing

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.impl.ExecutionListener
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import java.util.concurrent.CompletableFuture
import org.robolectric.shadows.ShadowLooper

/**
 * WorkManager's scheduler stays idle in tests (its default process is ":bg"), so a test starts the
 * enqueued work itself the way a scheduler does: WorkManager's processor runs the worker and records
 * its result.
 */
object WorkRun {
    /** The pending work of [uniqueName], read after the operations enqueued before this call. */
    fun spec(context: Context, uniqueName: String): WorkSpec? {
        val workManager = WorkManagerImpl.getInstance(context)
        val found = CompletableFuture<WorkSpec?>()
        workManager.workTaskExecutor.executeOnTaskThread {
            val dao = workManager.workDatabase.workSpecDao()
            // Of several entries under the name the last unfinished one wins; none gives null,
            // which run turns into its no-pending-work failure.
            found.complete(dao.getWorkSpecIdAndStatesForName(uniqueName).lastOrNull { !it.state.isFinished }?.let { dao.getWorkSpec(it.id) })
        }
        return found.get()
    }

    /** Runs the pending work of [uniqueName]; true when the worker asked for a retry. */
    fun run(context: Context, uniqueName: String): Boolean {
        val workManager = WorkManagerImpl.getInstance(context)
        val spec = requireNotNull(spec(context, uniqueName)) { "no pending work $uniqueName" }
        val done = CompletableFuture<Boolean>()
        // Other work finishing meanwhile is ignored; the reschedule flag for this spec becomes
        // run's result.
        val listener = ExecutionListener { id, reschedule -> if (id.workSpecId == spec.id) done.complete(reschedule) }
        workManager.processor.addExecutionListener(listener)
        try {
            // The token carries the spec's generation, so the processor starts this exact
            // generation of the work.
            workManager.startWork(StartStopToken(WorkGenerationalId(spec.id, spec.generation)))
            val deadline = System.currentTimeMillis() + 60_000
            // The worker is started on the main thread, whose looper a Robolectric test turns.
            while (!done.isDone && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            // After 60 s without a result getNow gives null and the call fails with an error
            // naming the work.
            return done.getNow(null) ?: error("work $uniqueName did not finish")
        } finally {
            // Unregistered on every exit, so listeners don't pile up across runs or complete a
            // stale future.
            workManager.processor.removeExecutionListener(listener)
        }
    }

    /**
     * Blocks on the query's future; the last WorkInfo of the unique name decides, and no entry
     * gives null.
     */
    fun state(context: Context, uniqueName: String): WorkInfo.State? =
        WorkManagerImpl.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get().lastOrNull()?.state
}
