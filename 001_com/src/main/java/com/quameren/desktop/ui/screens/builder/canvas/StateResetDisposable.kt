/*
 * Acts as the cleanup result of a DisposableEffect. When the effect is disposed, it passes both
 * held states and false to resetStates.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class StateResetDisposable(
    private val visibleState: MutableState<Boolean>,
    private val sourceState: State<Boolean>,
) : DisposableEffectResult {
    // Resets the states when the effect leaves the composition.
    override fun dispose() {
        resetStates(visibleState, sourceState, false)
    }
}
