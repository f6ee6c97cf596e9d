/*
 * Supplies the fixed "Cancel" caption as a Compose text element.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CancelLabel {
    @Composable
    fun RowScope.renderLabel() {
        Text("Cancel")
    }
}
