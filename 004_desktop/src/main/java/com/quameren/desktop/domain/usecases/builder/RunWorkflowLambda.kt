/*
 * Wraps one reactive worker run as a suspending no-argument function. Calling it starts the
 * executor's event flow for the worker. It then collects that flow with a new OutputEventCollector
 * built from the same constructor values. The call suspends until the flow ends. The result comes
 * back only through the shared failureRef and cancelledRef and through the onState callback.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.workerplugin.sdk.WorkflowEvent
import java.io.File

/**
 * Runs a worker reactively and hands every event it emits to an [OutputEventCollector].
 */
internal class RunWorkflowLambda(
    private val executor: WorkerExecutor2,
    private val worker: WorkerInstance,
    private val workflow: Workflow,
    private val workerDir: File,
    private val executionState: WorkerExecutionState,
    private val folderContext: FolderExecutionContext,
    private val runner: WorkflowRunner,
    private val message: String,
    private val manifestStore: WorkflowRunManifestStore,
    private val workerType: WorkerType?,
    private val inputAvailability: Map<String, InputAvailability>,
    private val runId: String,
    private val startTime: Long,
    private val onState: (WorkflowExecutionState) -> Unit,
    private val failureRef: kotlin.jvm.internal.Ref.ObjectRef<WorkflowEvent.WorkerFailed?>,
    private val cancelledRef: kotlin.jvm.internal.Ref.BooleanRef
) : suspend () -> Unit {
    /**
     * Each call builds a fresh collector but reuses the same references, so a repeated run writes
     * its outcome into the same failureRef and cancelledRef. Exceptions from the flow or the
     * collector propagate to the caller through collect.
     */
    override suspend fun invoke() {
        // The same executionState instance goes to both the executor and the collector, which
        // saves it after each relevant event.
        executor.executeReactive(
            worker,
            workflow,
            workerDir,
            executionState,
            folderContext
        ).collect(
            OutputEventCollector(
                runner,
                message,
                manifestStore,
                worker,
                workerType,
                workerDir,
                inputAvailability,
                workflow,
                runId,
                startTime,
                folderContext,
                onState,
                failureRef,
                executionState,
                cancelledRef
            )
        )
    }
}
