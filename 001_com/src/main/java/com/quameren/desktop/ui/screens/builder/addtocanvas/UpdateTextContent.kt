/*
 * Emits only the text "Update" into the caller's row, with no icon or spacer.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object UpdateTextContent {
    @Composable
    internal fun Content(scope: RowScope) {
        Text("Update")
    }
}
