package com.quameren.desktop.domain.usecases.builder.folder

import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Runs one worker type inside a workflow run. Worker plug-ins join through
 * [com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter].
 */
interface WorkerExecutor2 {
    /** Runs [worker] into [outputFolder], emitting its workflow events as they happen. */
    suspend fun executeReactive(
        worker: WorkerInstance,
        workflow: Workflow,
        outputFolder: File,
        state: WorkerExecutionState,
        context: FolderExecutionContext,
    ): Flow<WorkflowEvent>

    /** Records the end of a worker run (for item runs once, after all items) with its terminal status. */
    suspend fun finalizeWorkerRun(
        worker: WorkerInstance,
        workflow: Workflow,
        context: FolderExecutionContext,
        terminalStatus: String,
    )

    suspend fun processFile(
        input: File,
        output: File,
        config: WorkerConfig,
        context: FolderExecutionContext,
    ): Result<File?>

    fun canExecute(workerType: WorkerType): Boolean

    fun isComplete(
        worker: WorkerInstance,
        workflow: Workflow,
        state: WorkerExecutionState,
    ): Boolean
}
