package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** One-based label for a list item. */
private class ListParamItemText(
    private val index: Int,
) {
    @Composable
    fun render() {
        // index is zero-based, so index 0 is shown as "Item 1".
        Text("Item ${index + 1}")
    }
}
