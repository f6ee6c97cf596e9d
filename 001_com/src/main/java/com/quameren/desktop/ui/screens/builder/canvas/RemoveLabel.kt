/*
 * Shows the fixed text "Remove"; being a RowScope extension, it runs only inside row content.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RemoveLabel() {
    Text("Remove")
}
