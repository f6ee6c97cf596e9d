/*
 * Runs the itemizer for one workflow file, taking the options and output directory from the
 * builder view state.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationResult
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Implements the workflow itemization callback. */
internal class ItemizeWorkflowLambda(private val actions: BuilderScreenActions, private val state: WorkflowTabState, private val file: File, private val viewState: BuilderViewState) {
    /**
     * Any exception from itemizing, or from building the output File, comes back as a failed
     * Result instead of being thrown.
     */
    suspend fun runSuspend(scope: CoroutineScope): Result<ItemizationResult> = runCatching {
        actions.itemizer.itemize(
            workflowId = state.workflowId,
            workflowFile = file,
            options = viewState.options(),
            outputDirectory = File(viewState.outputPath()),
        )
    }
}
