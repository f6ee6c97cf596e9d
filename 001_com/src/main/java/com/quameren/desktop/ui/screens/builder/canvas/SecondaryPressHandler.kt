/*
 * On each secondary-button press inside a pointer-input scope, hands the rounded press position
 * and true to setPressOffset and setPressed with the shared state holders; the loop never returns
 * and stops only when its coroutine is cancelled.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class SecondaryPressHandler(
    private val offsetState: MutableState<IntOffset>,
    private val menuVisible: MutableState<Boolean>,
) {
    // Extension receiver is required: AwaitPointerEventScope restricts suspension to its own scope.
    suspend fun AwaitPointerEventScope.invokeWith() {
        while (true) {
            val event = awaitPointerEvent()
            // Both checks are needed: secondary-button state also appears on Move events while
            // held.
            val isSecondaryPress = event.type == PointerEventType.Press && event.buttons.isSecondaryPressed
            if (isSecondaryPress) {
                val position = event.changes.first().position
                // Example: position (10.6, 4.4) rounds to IntOffset(11, 4).
                setPressOffset(offsetState, IntOffset(position.x.roundToInt(), position.y.roundToInt()))
                setPressed(menuVisible, true)
                // Only secondary presses are consumed; other events pass through untouched.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
