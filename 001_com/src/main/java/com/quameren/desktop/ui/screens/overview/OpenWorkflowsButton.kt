/*
 * Wraps a callback in the workflow step's button: Content forwards it to StepperButton with fixed
 * description, icon, theme color, label and test tag.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.components.NavigationIcons
import com.quameren.desktop.ui.theme.ThemeColors
import com.quameren.desktop.ui.theme.themeColor

/**
 * The "Open Workflows" button of the workflow step.
 */
internal class OpenWorkflowsButton(
    private val onOpenWorkflows: () -> Unit,
    private val selectedStep: Int,
) {

    @Composable
    fun Content() {
        // primary is true only when selectedStep equals 3, the same value WorkflowStatusContent
        // checks; every other value, including out-of-range ones, gives false.
        StepperButton(
            onOpenWorkflows,
            "Open the Workflows screen",
            NavigationIcons.workflows(),
            themeColor(ThemeColors.getColor34()),
            "Open Workflows",
            Modifier.testTag("guide-open-workflows"),
            primary = selectedStep == 3,
        )
    }
}
