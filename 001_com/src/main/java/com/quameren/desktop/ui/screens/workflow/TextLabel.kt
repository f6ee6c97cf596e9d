/*
 * Shows the given text unchanged as a label inside a row, with no modifiers.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TextLabel(text: String) {
    Text(text)
}
