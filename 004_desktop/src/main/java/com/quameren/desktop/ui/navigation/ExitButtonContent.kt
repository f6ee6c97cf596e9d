/*
 * Button label composable that shows "Stop and exit" while stopping is true and "Exit" otherwise.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ExitButtonContent(stopping: Boolean) {
    Text(if (stopping) "Stop and exit" else "Exit")
}
