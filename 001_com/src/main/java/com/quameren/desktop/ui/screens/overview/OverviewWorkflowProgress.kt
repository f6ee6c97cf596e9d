/*
 * Condenses workflow tabs into overview figures: how many workflows have at least one worker, and
 * the name and time of the most recent successful run across all tabs.
 */
package com.quameren.desktop.ui.screens.overview

import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.ui.screens.builder.WorkflowTabState

/**
 * The defaults of 0 and nulls match what fromWorkflows returns for an empty collection.
 */
data class OverviewWorkflowProgress(
    val workflowsWithSteps: Int = 0,
    val lastSuccessfulWorkflow: String? = null,
    val lastSuccessAt: Long? = null
) {
    companion object {
        fun fromWorkflows(tabs: Collection<WorkflowTabState>): OverviewWorkflowProgress {
            // Merging every tab's summaries lets the latest success be picked across all
            // workflows, ranked by completedAt or else updatedAt. For example, a run with no
            // completedAt and updatedAt 200 beats one completed at 150. With no succeeded run,
            // success is null.
            val summaries = tabs.flatMap { it.runSummaries }
            // Most recent successful run, by completion time or last update
            val success: WorkflowRunSummary? = summaries
                .filter { it.status == WorkflowRunStatus.SUCCEEDED }
                .maxByOrNull { it.completedAt ?: it.updatedAt }

            // The name comes from the matching tab's workflow first, falling back to the summary's
            // own workflowName when no tab has that id.
            return OverviewWorkflowProgress(
                workflowsWithSteps = tabs.count { tab -> tab.workflow.workers.isNotEmpty() },
                lastSuccessfulWorkflow = success?.let { summary ->
                    tabs.firstOrNull { tab -> tab.workflowId == summary.workflowId }?.workflow?.name
                        ?: summary.workflowName
                },
                lastSuccessAt = success?.let { summary -> summary.completedAt ?: summary.updatedAt }
            )
        }
    }
}
