/*
 * Replaces the workflow templates in shared screen state with each list the stream emits, leaving
 * every other state field as it is at the moment of the update. An empty list clears them.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WorkflowTemplatesCollector(
    private val screenActions: BuilderScreenActions,
) : FlowCollector<List<WorkflowTemplate>> {
    override suspend fun emit(value: List<WorkflowTemplate>) {
        applyWorkflowTemplates(value)
    }

    private suspend fun applyWorkflowTemplates(templates: List<WorkflowTemplate>) {
        screenActions.state.update {
            it.copy(
                workflowTemplates = templates,
            )
        }
    }
}
