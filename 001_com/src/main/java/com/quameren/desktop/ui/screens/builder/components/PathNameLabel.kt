/*
 * Shows the caption "Otherwise label" when isOtherwise is set, otherwise "Path name".
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PathNameLabel(
    private val isOtherwise: Boolean
) {
    @Composable
    fun renderLabel() {
        Text(if (isOtherwise) "Otherwise label" else "Path name")
    }
}
