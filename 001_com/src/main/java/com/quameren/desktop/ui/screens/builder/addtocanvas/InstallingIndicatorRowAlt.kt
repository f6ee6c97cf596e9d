/*
 * Lays out a 16 dp progress indicator, an 8 dp gap and the text "Installing…" inside the caller's
 * row, a slightly larger spacing than InstallingIndicatorRow.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object InstallingIndicatorRowAlt {
    @Composable
    internal fun Content(scope: RowScope) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        // The spacer's 8 dp height stays below the 16 dp indicator, so only its width affects the
        // row.
        Spacer(Modifier.size(8.dp))
        Text("Installing…")
    }
}
