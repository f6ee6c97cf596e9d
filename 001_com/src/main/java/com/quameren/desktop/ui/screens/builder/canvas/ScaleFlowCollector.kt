/*
 * Suspends while passing every event from TitleBarStyler.events() to a ScaleCollector wrapping the
 * scale callback state.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.State
import com.quameren.desktop.ui.common.TitleBarStyler
import kotlinx.coroutines.CoroutineScope

class ScaleFlowCollector(private val scale: State<(Float) -> Unit>) {
    suspend fun collectScale(scope: CoroutineScope) {
        TitleBarStyler.events().collect(ScaleCollector(scale))
    }
}
