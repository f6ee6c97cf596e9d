/*
 * Turns the retry planner's result into a KeyValueRecord for the tab: the plan on success, the
 * itemization issue messages on failure, or one message built from the caught exception. Each of
 * the three records carries the same workflow, instance, file name and run folder fields. The last
 * step writes the record into the tab's state through updateWorkflowTab.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationIssue
import com.quameren.desktop.domain.usecases.builder.itemization.RetryItemization
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plans a retry of the run at [runPath] off the main thread and stores the outcome on the
 * workflow tab as its record.
 *
 * A failure of the planner never propagates; it degrades to a single message instead.
 */
internal class PlanRetry(
    private val runPath: String,
    private val actions: BuilderScreenActions,
    private val workflowId: String,
    private val tab: WorkflowTabState,
    private val project: Project,
    private val workflowName: String,
    private val instance: WorkerInstance,
) {
    suspend operator fun invoke() {
        // The same File is the planner's input and supplies the name shown in the record and in
        // the error message.
        val file = File(runPath)
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                // tab.workflowId feeds the planner, while the constructor's workflowId keys the
                // record and the tab update; they are separate values.
                actions.retryPlanner.plan(tab.workflowId, File(project.folderPath), workflowName, file)
            }
        }
        // The instance's effectiveDisplayName and the run file's name go into whichever record is
        // built, so success and failure show the same identity.
        val record = when (val result = outcome.getOrNull()) {
            is RetryItemization.ItemizationEntry ->
                KeyValueRecord(
                    workflowId = workflowId,
                    workflowName = workflowName,
                    instanceName = instance.effectiveDisplayName,
                    fileName = file.name,
                    runFolder = runPath,
                    retryPlan = result,
                )
            is RetryItemization.ItemizationFailure ->
                KeyValueRecord(
                    workflowId = workflowId,
                    workflowName = workflowName,
                    instanceName = instance.effectiveDisplayName,
                    fileName = file.name,
                    runFolder = runPath,
                    messages = result.issues.map(ItemizationIssue::message),
                )
            // The message uses the exception's text if it has one, or else its class's simple
            // name; a NullPointerException with no message shows "NullPointerException".
            null ->
                // The planner threw; report it as a single message.
                KeyValueRecord(
                    workflowId = workflowId,
                    workflowName = workflowName,
                    instanceName = instance.effectiveDisplayName,
                    fileName = file.name,
                    runFolder = runPath,
                    messages = listOf("Could not read ${file.name} to plan a retry (${outcome.exceptionOrNull()?.message ?: outcome.exceptionOrNull()?.let { it::class.simpleName }})."),
                )
        }
        // The whole runRecord is replaced in one copy, so any earlier record on the tab is
        // overwritten.
        actions.updateWorkflowTab(workflowId) { it.copy(runRecord = record) }
    }
}
