/*
 * Disposes the current web panel when its disposable effect is torn down.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.quameren.desktop.dashboard.DashboardWebPanel

class SessionDisposer(
    private val panelState: MutableState<DashboardWebPanel?>,
) : DisposableEffectResult {
    override fun dispose() {
        panelState.value?.dispose()
        // Because the state is nulled after disposal, any later dispose call does nothing.
        panelState.value = null
    }
}
