/*
 * Renders the label of one handoff target as themed text in the surface's foreground colour.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.handoff.HandoffLabels
import com.quameren.desktop.handoff.HandoffTarget
import com.quameren.desktop.ui.components.ThemedText

private class ProjectLabelContent(private val target: HandoffTarget) {
    @Composable
    fun content() {
        // The label text comes from HandoffLabels for the target held since construction.
        ThemedText(
            text = HandoffLabels.label(target),
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
