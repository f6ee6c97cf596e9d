/*
 * Renames a workflow through the repository. On success it records analytics, updates the tab
 * state and logs the change, in that order.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.workflowAttributes
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository

internal class RenameWorkflowAction(
    private val repository: WorkflowRepository,
    private val workflowId: String,
    private val owner: BuilderScreenActions,
    private val newName: String,
    private val workflow: Workflow,
) {
    suspend fun runSuspend() {
        // When updateWorkflow yields null, the action returns at once, so no analytics, state
        // change or log entry happens.
        val renamed = repository.updateWorkflow(workflowId) { it.copyWithName(newName) } ?: return
        owner.tracker.track(AnalyticsEvent.WORKFLOW_RENAMED, renamed.workflowAttributes())
        // Both workflow and executableWorkflow in the tab state are replaced by the same renamed
        // instance.
        owner.updateState(workflowId) { current ->
            buildRenameLogEntry(renamed, renamed, newName, current)
        }
        // The message reads the old name from the constructor's workflow, not from the renamed
        // one.
        owner.logger.info { renameMessage(workflow, newName) }
    }

    /**
     * The same instance is returned for an unchanged name, so updatedAt moves only on a real
     * rename.
     */
    private fun Workflow.copyWithName(name: String): Workflow =
        if (this.name == name) this else copy(name = name, updatedAt = System.currentTimeMillis())

    private fun buildRenameLogEntry(workflow: Workflow, executable: Workflow, name: String, state: WorkflowTabState): WorkflowTabState =
        state.copy(workflow = workflow, executableWorkflow = executable, statusMessage = "Workflow renamed to: $name")

    private fun renameMessage(workflow: Workflow, name: String) =
        "Renamed workflow ${workflow.id} from '${workflow.name}' to '$name'"
}
