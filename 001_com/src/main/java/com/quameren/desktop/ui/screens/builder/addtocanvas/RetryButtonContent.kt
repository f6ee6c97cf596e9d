/*
 * Lays out a 16 dp refresh icon, a 4 dp gap and the text "Retry", in that order, inside the
 * caller's row.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RetryButtonContent {
    @Composable
    internal fun Content(scope: RowScope) {
        Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
        // Only the 4 dp width matters here, since the 4 dp height is under the icon's 16 dp.
        Spacer(Modifier.size(4.dp))
        Text("Retry")
    }
}
