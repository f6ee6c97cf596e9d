/*
 * When its composable effect is disposed, it removes a target's bounds from the store; a null
 * store does nothing.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.runtime.DisposableEffectResult

private class TargetBoundsRegistration(
    private val store: SpotlightTourStore?,
    private val targetKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        store?.unregisterTarget(targetKey)
    }
}
