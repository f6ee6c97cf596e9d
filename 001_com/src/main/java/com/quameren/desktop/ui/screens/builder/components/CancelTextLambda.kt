/*
 * Holds one reusable RowScope composable that renders just the text "Cancel", identical to
 * CancelRowLambda.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelTextLambda {
    val content: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }
}
