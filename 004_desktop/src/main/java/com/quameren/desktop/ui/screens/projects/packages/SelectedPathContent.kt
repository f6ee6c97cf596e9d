/*
 * Shows the selected file's display path in monospace with the theme's small body style, so paths
 * stay compact and evenly spaced.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

@Composable
private fun SelectedPathContent(selected: SelectedFile) =
    Text(selected.displayPath(), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
