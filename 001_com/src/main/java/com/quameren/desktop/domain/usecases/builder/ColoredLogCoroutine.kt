/*
 * Wraps the item-counts run in two nested log scopes. This class opens the outer scope with a
 * colour, then hands every other constructor value unchanged to LogItemCountsCoroutine, which
 * opens the name scope and delegates the actual run to ThrottledItemCountsCoroutine. The
 * lastReport counter is passed down the chain by reference, so runs built with the same AtomicLong
 * share one 500 ms throttle window.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.logging.ProjectArchiver
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.selection.ItemCountsReporter
import com.quameren.desktop.domain.usecases.builder.selection.WorkerRunExecutor
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the tagged item-counts logging inside a log scope coloured with [color].
 */
internal class ColoredLogCoroutine(
    private val color: Color,
    private val workerType: WorkerType,
    private val instance: WorkerInstance,
    private val coordinator: ItemizationCoordinator,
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
     * The result type is inferred from ProjectArchiver.log; the block itself yields the
     * PerItemRunOutcome produced at the bottom of the chain.
     */
    suspend fun runSuspend() = ProjectArchiver.log(color) {
        // color is used only for this outer scope and is not passed on; all other arguments go
        // through as they are.
        LogItemCountsCoroutine(
            coordinator = coordinator,
            workerType = workerType,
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
