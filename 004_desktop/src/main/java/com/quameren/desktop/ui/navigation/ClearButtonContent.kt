/*
 * Builds a clear button's content from a delete icon, a gap and a label, using the same icon size
 * and spacing as the update-check row.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Clear button content */
object ClearButtonContent {
    @Composable
    fun RowScope.Content() {
        // The null content description gives the icon no text of its own, because the label beside
        // it already names the action.
        Icon(Icons.Default.Delete, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Clear")
    }
}
