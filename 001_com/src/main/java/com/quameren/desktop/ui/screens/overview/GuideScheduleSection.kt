/*
 * Renders the optional scheduling step of the guide, built the same way as the dashboard section:
 * label, title, a comma-joined list of switched-on automations when showActive is set, and an
 * expandable three-item step list driven by a caller-owned flag.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.plan.ProjectSetupProgress

internal class GuideScheduleSection(
    private val showActive: Boolean,
    private val progress: ProjectSetupProgress,
    private val style: GuideStyle,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun renderScheduleSection(scope: ColumnScope) {
        StepLabel("Run workflows on a schedule", "Optional")
        SectionTitle("Run a workflow daily or at an interval. Set it up in Automations, or ask your AI.")
        // For activeAutomations of ["Daily", "Backup"] this reads "Switched on: Daily, Backup"; an
        // empty list leaves just the prefix.
        if (showActive) StepSubtitle("Switched on: ${progress.activeAutomations.joinToString(", ")}", style)
        ExpandableStep("schedule", expanded.value, style) { expanded.value = !expanded.value }
        // Reads the flag the toggle above flips, so the list tracks each click.
        if (expanded.value) StepList(defaultTitles)
    }
}

/** The steps of a schedule, listed under "Show steps". */
private val defaultTitles = listOf(
    "Open the workflow in Workflows and choose Automate",
    "Add the times it should run and preview the next runs",
    "Choose Save and enable; Open Automations lists every schedule",
)
