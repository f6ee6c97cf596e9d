/*
 * Lays out a 15 dp progress indicator with a 2 dp stroke, a 6 dp gap and the text "Installing…",
 * in that order, inside the caller's row.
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

object InstallingIndicatorRow {
    @Composable
    internal fun Content(scope: RowScope) {
        // No progress value is passed, so the indicator runs indeterminately.
        CircularProgressIndicator(modifier = Modifier.size(15.dp), strokeWidth = 2.dp)
        Spacer(Modifier.size(6.dp))
        Text("Installing…")
    }
}
