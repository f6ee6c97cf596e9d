package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Body of the workflow step: its status lines and, unless hidden, a guide action.
class WorkflowStatusSection(
    private val aiConnection: AiConnection,
    private val step: Int,
    private val hasLastRun: Boolean,
    private val templateStrings: TemplateUiStrings,
    private val actionHidden: Boolean,
    private val onAction: () -> Unit,
) {
    @Composable
    fun WorkflowStatusContent(scope: ColumnScope) = with(scope) {
        StepTitle("Your AI builds the workflow", "Done by your AI", aiConnection.doneColor())
        StepDescription(
            if (step == 3) "Ask your AI to build the plan. It test-runs every step on your computer."
            else "It runs on your computer, with results you can inspect.",
        )
        // Shows the last successful run, or else how many workflows exist.
        // !!: this branch runs only when the last successful run exists; a missing time fails loudly.
        if (hasLastRun) {
            // A missing name shows as empty text rather than "null", leaving "Last successful run:
            // · <time>".
            val lastRun = templateStrings.lastRunName() ?: ""
            StatusLine(
                "Last successful run: " + lastRun + " · " + formatTime(templateStrings.lastRunTime()!!),
                aiConnection,
            )
        } else if (templateStrings.workflowCount() > 0) {
            // Zero workflows shows no line; 1 reads "1 workflow · no successful run yet", 4 reads
            // "4 workflows · …".
            MutedStatusLine(
                (if (templateStrings.workflowCount() == 1) "1 workflow"
                else "${templateStrings.workflowCount()} workflows") + " · no successful run yet",
            )
        }
        // While hidden, the section ends after its status line.
        if (!actionHidden) {
            GuideActionFromContent(aiConnection, onAction)
        }
    }
}
