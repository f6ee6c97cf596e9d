/*
 * Shows the fixed text "Review Route" and needs a RowScope receiver, such as a Row's content
 * lambda.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewRouteLabel() {
    Text("Review Route")
}
