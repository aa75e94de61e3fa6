// Stand-in for androidx.work:work-multiprocess (not served by the registries here): the members the
// app calls, handed on to WorkManager in this process. Each returns a future that completes when
// WorkManager's operation does.
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class RemoteWorkManager private constructor(private val workManager: WorkManager) {
    fun enqueueUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        work: OneTimeWorkRequest
    ): ListenableFuture<Void> =
        OperationFuture(workManager.enqueueUniqueWork(uniqueWorkName, existingWorkPolicy, work))

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        periodicWork: PeriodicWorkRequest
    ): ListenableFuture<Void> = OperationFuture(
        workManager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, periodicWork)
    )

    fun cancelUniqueWork(uniqueWorkName: String): ListenableFuture<Void> =
        OperationFuture(workManager.cancelUniqueWork(uniqueWorkName))

    /** Completes with null once the operation succeeded; get() throws when it failed. */
    private class OperationFuture(operation: Operation) : ListenableFuture<Void> {
        private val result = operation.result

        override fun addListener(listener: Runnable, executor: Executor) =
            result.addListener(listener, executor)

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean = result.cancel(mayInterruptIfRunning)
        override fun isCancelled(): Boolean = result.isCancelled
        override fun isDone(): Boolean = result.isDone
        override fun get(): Void? {
            result.get()
            return null
        }

        override fun get(timeout: Long, unit: TimeUnit): Void? {
            result.get(timeout, unit)
            return null
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): RemoteWorkManager =
            RemoteWorkManager(WorkManager.getInstance(context))
    }
}
