/*
 * Disposal result for a Compose DisposableEffect that releases this key on the controller, or does
 * nothing without a controller.
 */
package com.quameren.desktop.ui.tour

import androidx.compose.runtime.DisposableEffectResult

internal class TourProgressEffect(
    private val controller: TourController?,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.release(key)
    }
}
