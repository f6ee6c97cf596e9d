package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.itemization.PerItemRunOutcome
import com.quameren.desktop.domain.usecases.builder.itemization.buildActivitySnapshot
import com.quameren.desktop.domain.usecases.builder.selection.ItemCountsReporter
import com.quameren.desktop.domain.usecases.builder.selection.WorkerRunExecutor
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the instance's items through the itemization runner with the default
 * plan and pushes per-item counts at most once every 500 ms: an activity
 * snapshot to the reporter, the counts to the sink, and a
 * `WorkflowExecutionState.WorkerItemsChanged` to [onChanged].
 */
internal class ThrottledItemCountsCoroutine(
    private val coordinator: ItemizationCoordinator,
    private val instance: WorkerInstance,
    private val workflow: Workflow,
    private val schema: WorkerPluginSchema,
    private val executor: WorkerRunExecutor,
    private val reporter: ItemCountsReporter,
    private val file: File,
    private val state: WorkerExecutionState,
    private val lastReport: AtomicLong,
    private val sink: ItemCountsSink,
    private val onChanged: (WorkflowExecutionState) -> Unit,
) {

    suspend fun runSuspend(): PerItemRunOutcome {
        val perItemRunner = coordinator.itemizationRunner
        // The same lastReport is shared by every caller that passes it in, so they all share one
        // 500 ms window.
        return perItemRunner.run(
            instance = instance,
            workflow = workflow,
            sourceSchema = schema,
            executor = executor,
            reporter = reporter,
            outputFolder = file,
            state = state,
            emitItems = { counts ->
                val now = System.currentTimeMillis()
                val last = lastReport.get()
                // The compare-and-set lets only one concurrent caller through per interval.
                if (now - last >= 500L && lastReport.compareAndSet(last, now)) {
                    // The three pushes run in this fixed order: reporter, then sink, then
                    // onChanged. Updates that fall inside the window are dropped, not queued. For
                    // example, with last at 1000 ms, an update at 1400 is discarded and one at
                    // 1500 passes, setting last to 1500. Counts that arrive within 500 ms of the
                    // last push may therefore never be reported. If the clock steps backwards,
                    // updates are skipped until it passes last again.
                    reporter.onItemsProcessed(instance.id, buildActivitySnapshot(counts))
                    sink.update(instance.id, counts)
                    onChanged(WorkflowExecutionState.WorkerItemsChanged(instance.id, counts))
                }
            },
        )
    }
}
