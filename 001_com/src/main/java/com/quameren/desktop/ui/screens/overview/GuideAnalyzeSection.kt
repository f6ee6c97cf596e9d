/*
 * Renders the optional dashboard step of the setup guide: a label, a title and, when showActive is
 * set, the active dashboards joined by commas. A toggle flips the caller-owned expanded flag, and
 * while it is true a fixed three-item step list is shown below.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.plan.ProjectSetupProgress

internal class GuideAnalyzeSection(
    private val showActive: Boolean,
    private val progress: ProjectSetupProgress,
    private val style: GuideStyle,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun renderAnalyzeSection(scope: ColumnScope) {
        StepLabel("Analyze data from your workflows in a dashboard", "Optional")
        SectionTitle("Ask your AI to build charts and tables from your workflow results.")
        // Gated only by showActive, so an empty activeDashboards still prints "Active: " with
        // nothing after it.
        if (showActive) StepSubtitle("Active: ${progress.activeDashboards.joinToString(", ")}", style)
        // The toggle writes into the shared MutableState, so the owner sees the change and
        // recomposition shows or hides the list.
        ExpandableStep("dashboard", expanded.value, style) { expanded.value = !expanded.value }
        if (expanded.value) StepList(sectionTitles)
    }
}

/** The steps of a dashboard, listed under "Show steps". */
private val sectionTitles = listOf(
    "Run a workflow so that it has results",
    "Ask your AI to build a dashboard from them",
    "Open Dashboard to see its charts and tables",
)
