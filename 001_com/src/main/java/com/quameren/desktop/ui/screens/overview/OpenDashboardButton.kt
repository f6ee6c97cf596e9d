/*
 * Wraps a callback in the guide's dashboard button: Content passes it to StepperButton with a
 * fixed description, icon, theme color, label and test tag.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.components.NavigationIcons
import com.quameren.desktop.ui.theme.ThemeColors
import com.quameren.desktop.ui.theme.themeColor

/**
 * The "Open Dashboard" button of the guide.
 */
internal class OpenDashboardButton(
    private val onOpenDashboard: () -> Unit,
) {

    @Composable
    fun Content() {
        // No primary argument is given, so StepperButton's default applies; the test tag lets UI
        // tests find this button.
        StepperButton(
            onOpenDashboard,
            "Open the Dashboard screen",
            NavigationIcons.dashboard(),
            themeColor(ThemeColors.getColor34()),
            "Open Dashboard",
            Modifier.testTag("guide-open-dashboard"),
        )
    }
}
