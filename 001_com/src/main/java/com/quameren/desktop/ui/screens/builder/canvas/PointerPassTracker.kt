/*
 * Tracks hover and the latest pointer position on the Initial pass, so it sees each event before
 * children can consume it. Any press, move, release or scroll also counts as hover, which sets the
 * flag again even if an Enter was missed. Exit clears hover but reports no position.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.invokeWithScope(
    onHoverChanged: (Boolean) -> Unit,
    onPositionChanged: (Offset) -> Unit,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        when (event.type) {
            PointerEventType.Enter -> {
                onHoverChanged(true)
                event.changes.firstOrNull()?.let { onPositionChanged(it.position) }
            }
            PointerEventType.Exit -> onHoverChanged(false)
            PointerEventType.Move,
            PointerEventType.Press,
            PointerEventType.Release,
            PointerEventType.Scroll,
            -> {
                onHoverChanged(true)
                event.changes.firstOrNull()?.let { onPositionChanged(it.position) }
            }
        }
    }
}
