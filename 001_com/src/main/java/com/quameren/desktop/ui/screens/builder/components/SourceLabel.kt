package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Menu row text naming one route decision source. */
@Composable
internal fun SourceLabel(label: String) {
    Text(label)
}

/** Sets a menu's open flag. */
internal fun MutableState<Boolean>.assignFlag(value: Boolean) {
    this.value = value
}
