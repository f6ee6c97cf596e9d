/*
 * Renders the Automations icon button and forwards clicks to the caller's handler.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.ThemeColors.AppColors

@Composable
internal fun AutomationsButton(onClick: () -> Unit) {
    // The test tag lets UI tests find this button, and the label doubles as the tooltip text.
    showIconButton(onClick = onClick, label = "Open Automations", icon = Icons.Default.Schedule, tint = AppColors.automationColor(), modifier = Modifier.testTag("guide-open-automations"), tooltip = "Open Automations")
}
