/*
 * Lays out a 16 dp download icon, a 6 dp gap and the text "Get", in that order, inside the
 * caller's row.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object GetButtonContent {
    @Composable
    internal fun Content(scope: RowScope) {
        // No content description is passed, so the text that follows is the only label.
        Icon(Icons.Default.Download, null, Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text("Get")
    }
}
