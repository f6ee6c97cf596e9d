package com.quameren.desktop.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import com.quameren.desktop.ui.navigation.WorkflowIcons

/** Icons of the navigation destinations, shared by the guide, the tours and the builder. */
object NavigationIcons {
    fun Build(): ImageVector = WorkflowIcons.workflowIcon

    fun Dashboard(): ImageVector = WorkflowIcons.insightsIcon

    fun workflows(): ImageVector = WorkflowIcons.workflowIcon

    fun dashboard(): ImageVector = WorkflowIcons.insightsIcon

    fun templateIcon(): ImageVector = WorkflowIcons.workflowIcon
}
