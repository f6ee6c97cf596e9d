package com.quameren.desktop.ui.screens.overview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Shows "View plan" once a Project document exists; until then, the button that copies the prompt to
 * describe the task to your AI.
 */
class ViewPlanButton(
    private val hasDocument: Boolean,
    private val onShowDocument: () -> Unit,
    private val colors: GuideColors,
    private val step: Int,
    private val onStepClick: () -> Unit,
) {
    @Composable
    fun renderViewPlan(): Unit {
        val hasDocument = hasDocument
        val onShowDocument = onShowDocument
        val colors = colors
        val step = step
        val onStepClick = onStepClick
        // With a document, link to it; otherwise offer the prompt.
        if (hasDocument) {
            StepperButton(
                onClick = onShowDocument,
                description = "Show the Project document",
                icon = Icons.AutoMirrored.Filled.FactCheck,
                tint = colors.onSurfaceColor(),
                label = "View plan",
                modifier = Modifier.testTag("guide-view-plan"),
            )
        } else {
            // The button is primary only when step is exactly 2, the step the guide points at.
            showStepperRow(primary = step == 2, colors = colors, onClick = onStepClick)
        }
    }
}
