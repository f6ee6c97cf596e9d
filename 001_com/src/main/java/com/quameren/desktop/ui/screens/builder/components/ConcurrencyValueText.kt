package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Renders one numeric value inside the concurrency dropdown's popover list. */
internal class ConcurrencyValueText(private val value: Int) {
    /**
     * Same plain decimal format as the picker's trigger label.
     */
    @Composable
    fun Content() = Text(value.toString())
}
