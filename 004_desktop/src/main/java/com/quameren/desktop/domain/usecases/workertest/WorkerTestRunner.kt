package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.domain.logging.runWithColor
import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.ItemAttempt
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.workerplugin.sdk.WorkflowEvent
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

internal class WorkerTestRunner {
    /**
     * The Ref fields are shared with the caller, so flags set here are visible to it.
     */
    private class WorkerTestColorBody(
        private val runner: WorkerTestRunner,
        private val target: WorkerTestTarget,
        private val request: WorkerTestRequest,
        private val testRunId: String,
        private val attempt: ItemAttempt,
        private val executor: WorkerPluginExecutorAdapter,
        private val worker: WorkerInstance,
        private val workflow: Workflow,
        private val runDirectory: File,
        private val executionState: WorkerExecutionState,
        private val context: FolderExecutionContext,
        private val lastEvent: Ref.ObjectRef<WorkflowEvent>,
        private val stopRequested: Ref.BooleanRef,
        private val stopped: Ref.BooleanRef,
    ) {
        suspend fun runSuspend() {
        val workerType = runner.workspaceRepository.findWorkerType(target.runtimeWorkerTypeId)
        // No worker type gives a null color.
        runWithColor(workerType?.colorValue()) {
            runWithTags(target.logTag ?: target.displayName) {
                // When request.timeoutMs elapses, this cancels the whole scope, including the
                // async attempt.
                withTimeout(request.timeoutMs) {
                    // Keeps the async attempt a child of this block, so its failure or
                    // cancellation propagates here.
                    coroutineScope {
                        val job = async {
                            runner.runAttemptAsync(
                                attempt = attempt,
                                executor = executor,
                                worker = worker,
                                workflow = workflow,
                                runDirectory = runDirectory,
                                executionState = executionState,
                                context = context,
                                lastEvent = lastEvent,
                                stopRequested = stopRequested,
                            )
                        }
                        // Sets stopped before cancelling, so it is already true when the
                        // cancellation surfaces; a timeout leaves it false.
                        val cancelTest: () -> Unit = {
                            stopped.element = true
                            job.cancel(CancellationException("Worker test stopped"))
                        }
                        // A stop requested before the hook was registered is applied right away.
                        runner.cancelHooks[testRunId] = cancelTest
                        // remove both checks and clears the pending request, so an early stop is
                        // applied once.
                        if (runner.cancelRequested.remove(testRunId)) {
                            cancelTest()
                        }
                        // Rethrows the attempt's failure, or the CancellationException after a
                        // stop.
                        job.await()
                    }
                }
            }
        }

        }
    }
}
