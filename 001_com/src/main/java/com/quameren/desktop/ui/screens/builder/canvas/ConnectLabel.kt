/*
 * Shows the fixed text "Connect"; the RowScope receiver limits calls to row content.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConnectLabel() {
    Text("Connect")
}
