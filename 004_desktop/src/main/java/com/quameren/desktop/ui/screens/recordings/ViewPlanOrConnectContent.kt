/*
 * Picks the guide footer's control: a "View plan" icon button that calls onShowDocument when
 * showViewPlan is set, and the guide's toggle row otherwise.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class ViewPlanOrConnectContent(
    private val showViewPlan: Boolean,
    private val onShowDocument: () -> Unit,
    private val colors: GuideColors,
    private val stepIndex: Int,
    private val onToggle: () -> Unit,
) {
    @Composable
    fun render() {
        if (showViewPlan) {
            GuideFooterIconButton(
                onClick = onShowDocument,
                description = "Show the Project document",
                icon = Icons.AutoMirrored.Filled.FactCheck,
                color = colors.accent,
                label = "View plan",
                modifier = Modifier.testTag("guide-view-plan"),
            )
        } else {
            GuideToggleRow(
                isToggleStep = stepIndex == 2,
                colors = colors,
                onToggle = onToggle,
            )
        }
    }
}
