/*
 * Holds a click callback and the current guide step, and renders one icon action button with the
 * workflow icon and accent color that calls onOpenWorkflows when clicked.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.navigation.WorkflowIcons
import com.quameren.desktop.ui.theme.accent

// Header action of the workflow step: opens the Workflows screen.
class OpenWorkflowsButton(
    private val onOpenWorkflows: () -> Unit,
    private val step: Int,
) {
    @Composable
    fun WorkflowsButtonContent() = with(Unit) {
        IconActionButton(
            onOpenWorkflows,
            "Open the Workflows screen",
            WorkflowIcons.workflowIcon,
            accent(),
            "Open Workflows",
            Modifier.testTag("guide-open-workflows"),
            isCoachTarget = step == 3,
        )
    }
}
