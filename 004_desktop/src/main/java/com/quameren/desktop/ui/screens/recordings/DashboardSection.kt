/*
 * Draws the optional dashboard feature block inside a column, with a title, caption and expandable
 * header. The open flag is held in the caller's expandedState, and the step list is shown only
 * while that flag reads as open.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.plan.PlanDetails

@Composable
internal fun ColumnScope.DashboardSection(active: Boolean, plan: PlanDetails, connection: AiConnection, expandedState: MutableState<Boolean>) {
    showTitledText(title = "Analyze data from your workflows in a dashboard", badge = "Optional")
    showCaption("Ask your AI to build charts and tables from your workflow results.")
    if (active) {
        // Shown only when active, this lists the plan's dashboard workflows separated by commas.
        showLabelStatus(label = "Active: " + plan.dashboardWorkflows().joinToString(", "), connection = connection)
    }
    val open = readDetailsToggle(expandedState)
    // remember keeps one toggle lambda across recompositions.
    showExpandable(featureId = "dashboard", open = open, connection = connection, remember { { expandedState.toggleExpanded() } })
    if (readDetailsToggle(expandedState)) {
        showStepList(steps = dashboardSteps())
    }
}

/**
 * Being private, this extension is visible only within this file.
 */
private fun (MutableState<Boolean>).toggleExpanded() {
    writeDetailsToggle(this, !readDetailsToggle(this))
}
