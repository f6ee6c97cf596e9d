/*
 * Renders one icon action button with the insights icon and accent color, passing the stored
 * callback straight through so each click calls onOpenDashboard.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.navigation.WorkflowIcons
import com.quameren.desktop.ui.theme.accent

// Header action of the dashboard step: opens the Dashboard screen.
class OpenDashboardButton(
    private val onOpenDashboard: () -> Unit,
) {
    @Composable
    fun DashboardButtonContent() = with(Unit) {
        // The test tag guide-open-dashboard is how UI tests find this button, so renaming it
        // breaks tests that look it up.
        IconActionButton(
            onOpenDashboard,
            "Open the Dashboard screen",
            WorkflowIcons.insightsIcon,
            accent(),
            "Open Dashboard",
            Modifier.testTag("guide-open-dashboard"),
        )
    }
}
