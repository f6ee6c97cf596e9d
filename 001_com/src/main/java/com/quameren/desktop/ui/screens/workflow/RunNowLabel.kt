/*
 * Labels the run button from a flag the caller passes in, showing "Running" while it is true.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RunNowLabel(isRunning: Boolean) {
    Text(if (isRunning) "Running" else "Run now")
}
