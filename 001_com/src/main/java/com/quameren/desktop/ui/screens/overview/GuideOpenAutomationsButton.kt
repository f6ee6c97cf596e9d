/*
 * Wraps a StepperButton that passes the caller's click handler through unchanged, with a schedule
 * icon, a theme colour and the "guide-open-automations" test tag for UI tests to find.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.theme.ThemeColors
import com.quameren.desktop.ui.theme.themeColor

/**
 * Holds only the callback, so rendering keeps no state of its own.
 */
internal class GuideOpenAutomationsButton(
    private val onClick: () -> Unit
) {
    @Composable
    fun renderOpenAutomationsButton() {
        StepperButton(
            onClick,
            "Open Automations",
            Icons.Default.Schedule,
            themeColor(ThemeColors.getColor35()),
            "Open Automations",
            Modifier.testTag("guide-open-automations")
        )
    }
}
