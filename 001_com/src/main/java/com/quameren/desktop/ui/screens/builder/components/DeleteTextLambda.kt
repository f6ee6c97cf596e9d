/*
 * Holds one reusable RowScope composable that renders only the text "Delete".
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteTextLambda {
    val content: @Composable RowScope.() -> Unit =
        @Composable { Text("Delete") }
}
