package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import kotlin.math.abs

/**
 * Owns the mouse-scroll and pan routing for the canvas. Driven by a
 * pointer-input coroutine that watches `PointerEventPass.Initial`.
 *
 * Dispatch rules:
 *  - `Ctrl` or `Meta` held → the dominant axis of the scroll delta and the
 *    cursor position are handed to `onScroll`.
 *  - Plain scroll → pan the canvas by translating the scroll positions.
 */
internal class ScrollDispatcher(
    private val onScroll: (delta: Float, cursor: Offset) -> Unit,
    private val scrollX: ScrollState,
    private val scrollY: ScrollState,
) {
    /** Drives the canvas's pointer-input coroutine; loops until the coroutine is cancelled. */
    suspend fun AwaitPointerEventScope.run() {
        while (true) {
            // The Initial pass runs before child handlers, so consuming a scroll event here keeps
            // children from acting on it.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            // Only the first pointer change is read; any others in the same event are ignored.
            val change = event.changes.firstOrNull() ?: continue
            val delta = change.scrollDelta
            // Zero deltas are skipped, so onScroll never receives 0.
            if (delta == Offset.Zero) continue
            // Meta counts the same as Ctrl, so either key routes the wheel to onScroll.
            val ctrl = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
            if (ctrl) {
                // Vertical wins ties.
                val sliding = if (abs(delta.y) >= abs(delta.x)) delta.y else delta.x
                onScroll(sliding, change.position)
                // With the modifier held, the event is always consumed, even if onScroll does
                // nothing with it.
                event.changes.forEach { it.consume() }
            } else {
                // Plain wheel / trackpad → pan the canvas. ScrollState.dispatchRawDelta
                // returns the consumed delta; the event is only consumed when
                // at least one axis actually moved.
                val panSpeed = 20f
                // For example, a wheel delta of (0, 1.5) becomes (0, 30) pixels of pan.
                val used = Offset(
                    x = delta.x * panSpeed,
                    y = delta.y * panSpeed,
                )
                val usedX = if (used.x != 0f) scrollX.dispatchRawDelta(used.x) else 0f
                val usedY = if (used.y != 0f) scrollY.dispatchRawDelta(used.y) else 0f
                // At both scroll limits nothing moves, so the event stays unconsumed and later
                // passes still see it.
                if (usedX != 0f || usedY != 0f) {
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
}
