package com.minolin.tapsdk

import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Waits until orca can respond, runs the task if it can, and always drops the job from the job cache afterwards.
 */
internal class ExecuteOrcaReadyTaskJob (
    private val job: Ref.ObjectRef<Job>,
    private val jobName: String,
    private val orcaReadyTask: () -> Unit,
)  {
    /**
     * Any failure, including from the task itself, is posted remotely and not rethrown. The job is
     * removed from the cache in every case.
     */
    suspend fun run() {
        try {
            MinoLin.waitUntilOrcaCanRespond()
            LogUtils.internal(
                "TRLog",
                "job: [${job.element}] -> $jobName waited for orca. orcaCanRespond: ${MinoLin.orcaCanRespond}"
            )
            // Waiting can end without orca being ready. In that case the task is skipped silently.
            if (MinoLin.orcaCanRespond) {
                orcaReadyTask()
            }
            LogUtils.internal(
                "TRLog",
                "job: [${job.element}] -> $jobName completed. orcaCanRespond: ${MinoLin.orcaCanRespond}"
            )
        } catch (e: Throwable) {
            RemoteEventLogger.postEvent(
                4,
                "sdk",
                "MinoLin.executeOrcaReadyTask",
                "job: [${jobName}] exception. sdkState: [${MinoLin.sdkStateHolder.getState()}]",
                e
            )
        }
        // This sits after the try, so removal also happens after an exception. Locking on
        // MinoLin serializes jobMap access with other code that holds the same lock.
        synchronized(MinoLin) {
            MinoLin.jobMap.remove(jobName)
            LogUtils.internal(
                "TRLog",
                "job:[${job.element}] -> $jobName removed from cache. orcaCanRespond: ${MinoLin.orcaCanRespond}"
            )
        }
    }
}
