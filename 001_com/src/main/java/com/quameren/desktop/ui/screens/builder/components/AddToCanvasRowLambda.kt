/*
 * Holds one shared row-content composable that draws an add icon, a 6 dp gap and the label "Add to
 * canvas". Because it is a val on an object, every use reuses the same lambda instance.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AddToCanvasRowLambda {
    val content: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon has a null content description, so the visible label text is what describes
            // the row.
            Icon(Icons.Default.Add, null, Modifier.size(18.dp))
            Spacer(Modifier.size(6.dp))
            Text("Add to canvas")
        }
}
