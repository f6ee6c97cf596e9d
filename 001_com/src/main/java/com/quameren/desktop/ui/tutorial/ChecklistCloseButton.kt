/*
 * Places an IconButton in a row that draws TutorialChecklistComposables.closeIcon() and calls
 * onClick when pressed.
 */
package com.quameren.desktop.ui.tutorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChecklistCloseButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) { TutorialChecklistComposables.closeIcon() }
}
