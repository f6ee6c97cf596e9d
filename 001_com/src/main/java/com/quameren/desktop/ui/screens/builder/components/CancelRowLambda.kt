/*
 * Holds one reusable RowScope composable whose only content is the text "Cancel".
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelRowLambda {
    val content: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }
}
