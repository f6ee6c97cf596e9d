package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.domain.usecases.builder.itemization.ErrorMessages
import com.quameren.desktop.domain.usecases.builder.itemization.PerItemRunOutcome
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

import java.io.File
import java.util.concurrent.atomic.AtomicLong

// Runs the per-item loop, reporting updated worker item counts at most once every 500 ms.
internal class ItemCountsThrottledCoroutine(
    private val runner: WorkflowRunner,
    private val instance: WorkerInstance,
    private val workflow: Workflow,
    private val schema: WorkerPluginSchema,
    private val executor: WorkerExecutor2,
    private val context: FolderExecutionContext,
    private val file: File,
    private val state: WorkerExecutionState,
    private val lastReport: AtomicLong,
    private val manifestStore: WorkflowRunManifestStore,
    private val onUpdate: (WorkflowExecutionState) -> Unit,
) {
    /**
     * Read from the runner on every access rather than captured at construction.
     */
    private val itemExecutor get() = runner.perItemExecutor

    /**
     * No retry options are passed here, so runPerItem falls back to its own default for them.
     */
    suspend operator fun invoke(): PerItemRunOutcome =
        itemExecutor.runPerItem(
            instance = instance,
            workflow = workflow,
            schema = schema,
            executor = executor,
            context = context,
            folder = file,
            priorState = state,
            onCounts = { counts ->
                reportThrottledCounts(lastReport, context, instance, manifestStore, onUpdate, counts)
            },
        )

    private companion object {
        fun reportThrottledCounts(
            lastReport: AtomicLong,
            context: FolderExecutionContext,
            instance: WorkerInstance,
            manifestStore: WorkflowRunManifestStore,
            function: (WorkflowExecutionState) -> Unit,
            counts: WorkerItemCounts,
        ) {
            // Wall-clock time: if the clock steps backwards, now - last is negative and reports
            // stop until it catches up.
            val now = System.currentTimeMillis()
            val last = lastReport.get()
            // compareAndSet lets only one concurrent caller claim a window, and the others skip.
            // Counts that arrive inside the window are dropped, not deferred. For example, with
            // last at 1000, a call at 1400 is skipped and one at 1500 reports; the runner reports
            // the final counts once the loop ends.
            if (now - last >= 500 && lastReport.compareAndSet(last, now)) {
                val message = ErrorMessages.countsText(counts)
                context.onWorkerActivity(instance.id, message)
                manifestStore.setWorkerItemCounts(instance.id, counts)
                function(WorkflowExecutionState.WorkerItemsChanged(instance.id, counts))
            }
        }
    }
}
