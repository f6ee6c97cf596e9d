/*
 * Supplies the tooltip button text for a tour step: "Got it!" when no next step is given,
 * otherwise "Finish".
 */
package com.quameren.desktop.ui.tour

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TooltipButtonLabel(private val nextStep: String?) {
    @Composable
    fun RowScope.Content() = Text(text = if (nextStep == null) "Got it!" else "Finish")
}
