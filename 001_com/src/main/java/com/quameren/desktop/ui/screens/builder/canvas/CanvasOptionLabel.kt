/*
 * Shows one untyped option as plain text, using the caller's labelOf function to produce its
 * label.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CanvasOptionLabel(
    private val labelOf: (Any) -> String,
    private val option: Any,
) {
    @Composable
        fun Content() {
        Text(labelOf(option))
    }
}
