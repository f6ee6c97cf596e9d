/*
 * Supplies a plain cancel label that can only be called inside a RowScope, such as a button's
 * content slot.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Cancel button content */
object CancelButtonContent {
    @Composable
    fun RowScope.Content() {
        Text("Cancel")
    }
}
