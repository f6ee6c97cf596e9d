/*
 * Shows "Copied" or "Copy" depending on a shared flag, and reading copied.value during composition
 * makes the label update when the flag flips.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HandoffCopyLabel(
    private val copied: MutableState<Boolean>
) {
    @Composable
    fun RowScope.drawCopyLabel() {
        Text(if (copied.value) "Copied" else "Copy")
    }
}
