/*
 * Draws the optional scheduling feature block inside a column, with a title, caption and
 * expandable header. The open flag lives in expandedState through the Selected toggle helpers, and
 * the schedule steps appear only while that flag reads as open.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.plan.PlanDetails

@Composable
internal fun ColumnScope.ScheduleSection(active: Boolean, plan: PlanDetails, connection: AiConnection, expandedState: MutableState<Boolean>) {
    showTitledText(title = "Run workflows on a schedule", badge = "Optional")
    showCaption("Run a workflow daily or at an interval. Set it up in Automations, or ask your AI.")
    if (active) {
        // Shown only when active, this lists the plan's scheduled workflows separated by commas.
        showLabelStatus(label = "Switched on: " + plan.scheduledWorkflows().joinToString(separator = ", "), connection = connection)
    }
    val open = readSelectedToggle(expandedState)
    // The remembered lambda flips the flag each time the header is clicked.
    showExpandable(featureId = "schedule", open = open, connection = connection, remember { { expandedState.toggleExpanded() } })
    if (readSelectedToggle(expandedState)) {
        showStepList(steps = scheduleSteps())
    }
}

/**
 * This reads the current value and writes back its negation.
 */
private fun (MutableState<Boolean>).toggleExpanded() {
    writeSelectedToggle(this, !readSelectedToggle(this))
}
