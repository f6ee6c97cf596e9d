/*
 * Compose DisposableEffect cleanup that releases the dashboard binding held in shared state.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.quameren.desktop.dashboard.DashboardBinding

class DashboardSessionDisposable(
    private val state: MutableState<DashboardBinding?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null value skips dispose, so a second call does nothing.
        state.value?.dispose()
        // Clearing the state keeps later readers from reaching a released binding.
        state.value = null
    }
}
