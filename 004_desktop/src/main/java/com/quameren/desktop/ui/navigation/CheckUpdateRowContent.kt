/*
 * Draws the update-check row as a refresh icon and a label that switches while a check is running.
 * The caller owns the checking state and passes it in, and AboutScreenComposable.isCheckingFlag
 * turns it into the flag that picks the label.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Icon and label for Check Updates row */
class CheckUpdateRowContent(
    private val checking: State<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Icon(Icons.Filled.Refresh, null, Modifier.size(18.dp))
        // The 8 dp gap keeps the label apart from the 18 dp icon.
        Spacer(Modifier.width(8.dp))
        Text(if (AboutScreenComposable.isCheckingFlag(checking)) "Checking…" else "Check for updates")
    }
}
