/*
 * Lays out a 16 dp download icon, a 4 dp gap and the text "Re-download" inside the caller's row,
 * the same icon as GetButtonContent with a narrower gap.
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

object ReDownloadButtonContent {
    @Composable
    internal fun Content(scope: RowScope) {
        // The icon has no description, so the text labels it.
        Icon(Icons.Default.Download, null, Modifier.size(16.dp))
        Spacer(Modifier.size(4.dp))
        Text("Re-download")
    }
}
