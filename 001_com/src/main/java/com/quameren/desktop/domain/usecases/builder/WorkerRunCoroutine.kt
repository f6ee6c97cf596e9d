/*
 * Runs one worker instance's items through the coordinator's itemization runner. It uses the plan
 * carried by an ItemizationEntry and writes into a folder that the run store derives from the
 * workflow's run directory. Unlike ThrottledItemCountsCoroutine, it has no lastReport timer, so
 * each counts callback reaches both the sink and onChanged.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationResult
import com.quameren.desktop.domain.usecases.builder.itemization.PerItemRunOutcome
import com.quameren.desktop.domain.usecases.builder.selection.ItemCountsReporter
import com.quameren.desktop.domain.usecases.builder.selection.WorkerRunExecutor
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

/**
 * Runs the instance's items through the itemization runner with the entry's
 * plan. The output folder is resolved from the run directory first; every
 * counts update is pushed to the sink and reported as a
 * `WorkflowExecutionState.WorkerItemsChanged`.
 */
internal class WorkerRunCoroutine(
    private val coordinator: ItemizationCoordinator,
    private val instance: WorkerInstance,
    private val workflow: Workflow,
    private val schema: WorkerPluginSchema,
    private val executor: WorkerRunExecutor,
    private val reporter: ItemCountsReporter,
    private val store: WorkflowRunStore,
    private val folders: WorkflowFolders,
    private val state: WorkerExecutionState,
    private val entry: ItemizationResult.ItemizationEntry,
    private val sink: ItemCountsSink,
    private val onChanged: (WorkflowExecutionState) -> Unit,
) {

    /**
     * Returns the runner's PerItemRunOutcome directly; nothing here catches its failures.
     */
    suspend fun runSuspend(): PerItemRunOutcome {
        val perItemRunner = coordinator.itemizationRunner
        // Resolved once before the run starts, so every item of this run shares one output folder.
        // If resolving fails, the runner is never invoked.
        val outputFolder = store.resolveOutputFolder(folders.runDir, instance)
        // In emitItems the sink is updated before onChanged fires, so by the time the
        // WorkerItemsChanged event is delivered the sink has already received the same counts.
        return perItemRunner.run(
            instance = instance,
            workflow = workflow,
            sourceSchema = schema,
            executor = executor,
            reporter = reporter,
            outputFolder = outputFolder,
            state = state,
            emitItems = { counts ->
                sink.update(instance.id, counts)
                onChanged(WorkflowExecutionState.WorkerItemsChanged(instance.id, counts))
            },
            plan = entry.plan,
        )
    }
}
