/*
 * Fills the workflow step body: a fixed label, text picked by selectedStep, at most one status
 * line from the run progress, and a click target while the dashboard is closed.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The workflow step body: who builds the workflow, the latest successful run
 * or the number of workflows without one, and an optional step action.
 */
internal class WorkflowStatusContent(
    private val palette: GuideColors,
    private val selectedStep: Int,
    private val hasSuccessfulRun: Boolean,
    private val progress: OverviewWorkflowProgress,
    private val dashboardOpen: Boolean,
    private val onStepClick: () -> Unit,
) {

    @Composable
    fun ColumnScope.Content() {
        StepLabel("Your AI builds the workflow", "Done by your AI", palette.doneColor)
        SectionTitle(if (selectedStep == 3) "Ask your AI to build the plan. It test-runs every step on your computer." else "It runs on your computer, with results you can inspect.")
        // A successful run takes precedence over the workflow count; with neither, no status line
        // appears.
        when {
            hasSuccessfulRun -> {
                // lastSuccessAt is forced non-null, so it must be set whenever hasSuccessfulRun is
                // true; a null workflow name prints as empty.
                StepSubtitle("Last successful run: " + (progress.lastSuccessfulWorkflow ?: "") + " \u00b7 " + formatStepLabel(progress.lastSuccessAt!!), palette)
            }
            progress.workflowsWithSteps > 0 -> {
                StepTitleText((if (progress.workflowsWithSteps == 1) "1 workflow" else "${progress.workflowsWithSteps} workflows") + " \u00b7 no successful run yet")
            }
        }
        if (!dashboardOpen) {
            StepClickable(palette, onStepClick)
        }
    }
}
