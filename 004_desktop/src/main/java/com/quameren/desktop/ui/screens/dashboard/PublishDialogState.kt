package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.ReleaseState

// Setters of the publish dialog's remembered state, shared by its jobs and lambdas.

internal fun setVersionText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun <T> setConfigState(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun setReleaseState(state: MutableState<ReleaseState>, value: ReleaseState) {
    state.value = value
}
