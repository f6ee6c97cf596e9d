/*
 * Shows the fixed text "Cancel" and can be called only where a RowScope receiver is available.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelLabel() {
    Text("Cancel")
}
