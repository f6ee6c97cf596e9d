package com.quameren.desktop.ui.navigation

import androidx.compose.material3.TooltipState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Runs the tooltip's pointer-event handling inside the given pointer input scope. */
internal class TooltipPointerLambda(
    private val scope: PointerInputScope,
    private val state: TooltipState,
    private val timeout: Long
) {
    suspend fun runInScope(receiver: CoroutineScope) {
        // Suspends until the block built from receiver, state and timeout returns, so callers wait
        // for pointer handling to end.
        scope.awaitPointerEventScope(tooltipPointerBlock(receiver, state, timeout))
    }
}
