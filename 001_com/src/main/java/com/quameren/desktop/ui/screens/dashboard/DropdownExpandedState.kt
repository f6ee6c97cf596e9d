package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState

// The destination dropdown's remembered expanded flag, read and set by its menu parts.

internal fun MutableState<Boolean>.isExpanded(): Boolean = value

internal fun MutableState<Boolean>.setExpanded(expanded: Boolean) {
    value = expanded
}
