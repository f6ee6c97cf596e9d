/*
 * Reports the pointer entering the element as true and leaving it as false, and ignores every
 * other event type for as long as the pointer scope runs.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.invokeWithScope(
    onHoverChanged: (Boolean) -> Unit,
) {
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Enter -> onHoverChanged(true)
            PointerEventType.Exit -> onHoverChanged(false)
            else -> Unit
        }
    }
}
