/*
 * Resolves this worker's output folder under the run directory, then hands it to the runner's
 * per-item executor with the prior state and the retry request's reuse options. Each count the
 * loop reports is first stored in the manifest, then sent to onUpdate as a WorkerItemsChanged
 * state. Unlike ItemCountsThrottledCoroutine, nothing is skipped here: every callback writes and
 * notifies.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import com.quameren.desktop.domain.usecases.builder.itemization.PerItemRunOutcome
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

// Runs the per-item loop for one worker, reporting every item count change.
internal class WorkerRunCoroutine(
    private val runner: WorkflowRunner,
    private val instance: WorkerInstance,
    private val workflow: Workflow,
    private val schema: WorkerPluginSchema,
    private val executor: WorkerExecutor2,
    private val context: FolderExecutionContext,
    private val store: WorkflowRunStore2,
    private val folders: WorkflowFolders,
    private val state: WorkerExecutionState,
    private val retry: ItemizationPlan.ItemRetryRequest,
    private val manifestStore: WorkflowRunManifestStore,
    private val onUpdate: (WorkflowExecutionState) -> Unit,
) {
    /**
     * Read from the runner on each access, not captured at construction.
     */
    private val itemExecutor get() = runner.perItemExecutor

    suspend operator fun invoke(): PerItemRunOutcome {
        // Throws IllegalArgumentException for an empty, absolute, '..'-containing or escaping
        // outputFolderName, so an invalid config fails before any item runs.
        val outputFolder = store.resolveOutputFolder(folders.runDir, instance)
        // The folder passed here is the non-canonical path that resolveOutputFolder returns.
        return itemExecutor.runPerItem(
            instance = instance,
            workflow = workflow,
            schema = schema,
            executor = executor,
            context = context,
            folder = outputFolder,
            priorState = state,
            onCounts = { counts -> notifyItemCounts(manifestStore, instance, onUpdate, counts) },
            reuse = retry.options,
        )
    }

    private companion object {
        fun notifyItemCounts(
            manifestStore: WorkflowRunManifestStore,
            instance: WorkerInstance,
            onUpdate: (WorkflowExecutionState) -> Unit,
            counts: WorkerItemCounts,
        ) {
            // The manifest is updated before the event goes out, so the stored counts are never
            // behind the last emitted change.
            manifestStore.setWorkerItemCounts(instance.id, counts)
            onUpdate(WorkflowExecutionState.WorkerItemsChanged(instance.id, counts))
        }
    }
}
