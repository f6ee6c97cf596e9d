/*
 * Runs one worker's throttled per-item loop inside runWithTags, so the work carries a tag naming
 * the worker. All inputs are passed straight to a new ItemCountsThrottledCoroutine. Its outcome
 * goes to onOutcome and is then returned to the caller.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.domain.usecases.builder.itemization.PerItemRunOutcome
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

import java.io.File
import java.util.concurrent.atomic.AtomicLong

// Runs the per-item loop tagged with the worker type's display name, or the worker's own one.
internal class WorkerRunLoggingCoroutine(
    private val workerType: WorkerType,
    private val instance: WorkerInstance,
    private val runner: WorkflowRunner,
    private val workflow: Workflow,
    private val schema: WorkerPluginSchema,
    private val executor: WorkerExecutor2,
    private val context: FolderExecutionContext,
    private val file: File,
    private val state: WorkerExecutionState,
    private val lastReport: AtomicLong,
    private val manifestStore: WorkflowRunManifestStore,
    private val onUpdate: (WorkflowExecutionState) -> Unit,
    private val onOutcome: (PerItemRunOutcome) -> Unit = {},
) {
    // The tag is workerType.displayName when it is non-null; only a null type name falls back to
    // instance.effectiveDisplayName.
    suspend operator fun invoke(): PerItemRunOutcome =
        runWithTags(workerType.displayName ?: instance.effectiveDisplayName) {
            // lastReport is the caller's AtomicLong, so callers sharing it share one 500 ms
            // window. onOutcome runs only when the loop returns; if it throws, the callback is
            // skipped.
            ItemCountsThrottledCoroutine(
                runner = runner,
                instance = instance,
                workflow = workflow,
                schema = schema,
                executor = executor,
                context = context,
                file = file,
                state = state,
                lastReport = lastReport,
                manifestStore = manifestStore,
                onUpdate = onUpdate,
            )().also(onOutcome)
        }
}
