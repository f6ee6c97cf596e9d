/*
 * Sits between the coloured scope and the throttled run. It opens a second, named log scope and
 * then builds ThrottledItemCountsCoroutine from its own arguments, dropping workerType once the
 * name is chosen. Because ColoredLogCoroutine calls this inside its colour block, the name scope
 * nests within the colour scope, and the run below executes inside both.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.logging.ProjectArchiver
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.usecases.builder.selection.ItemCountsReporter
import com.quameren.desktop.domain.usecases.builder.selection.WorkerRunExecutor
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the throttled counts-push work inside a log scope tagged with
 * [WorkerType.logTag], falling back to the instance's effective display name
 * when the type has no tag.
 */
internal class LogItemCountsCoroutine(
    private val coordinator: ItemizationCoordinator,
    private val workerType: WorkerType,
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

    /**
     * The name is workerType.logTag when that is non-null; a type whose logTag is null is logged
     * under instance.effectiveDisplayName instead.
     */
    suspend fun runSuspend() = ProjectArchiver.log(workerType.logTag ?: instance.effectiveDisplayName) {
        // lastReport and sink are passed by reference, so throttle timestamps and count updates
        // are shared with whoever else holds them.
        ThrottledItemCountsCoroutine(
            coordinator = coordinator,
            instance = instance,
            workflow = workflow,
            schema = schema,
            executor = executor,
            reporter = reporter,
            file = file,
            state = state,
            lastReport = lastReport,
            sink = sink,
            onChanged = onChanged,
        ).runSuspend()
    }
}
