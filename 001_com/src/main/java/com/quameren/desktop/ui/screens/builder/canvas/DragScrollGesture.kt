/*
 * Pans two scroll states with a press-and-drag, listening on the Final pass so that children
 * handle each event first. A press decides whether this gesture may pan at all. Moves add up their
 * deltas until the total reaches the touch slop, then scroll by the whole total at once and by
 * each later delta directly. Release or Exit resets every flag for the next gesture.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Pans both scroll states by dragging, once the drag has passed the touch slop.
internal suspend fun AwaitPointerEventScope.invokeWithScope(
    isLocked: () -> Boolean,
    onPressCheck: (Offset) -> Boolean,
    scrollX: ScrollState,
    scrollY: ScrollState,
) {
    // Stays null until a press arrives, so a move with no earlier press only records its position.
    var lastPosition: Offset? = null
    var accumulatedDrag = androidx.compose.ui.geometry.Offset.Zero
    var isDragging = false
    var shouldPan = true
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        val change = event.changes.firstOrNull() ?: continue
        when (event.type) {
            PointerEventType.Press -> {
                lastPosition = change.position
                accumulatedDrag = androidx.compose.ui.geometry.Offset.Zero
                isDragging = false
                // A press that the check claims does not pan
                shouldPan = !isLocked() && !onPressCheck(change.position)
            }
            PointerEventType.Move -> {
                val previous = lastPosition
                lastPosition = change.position
                if (!change.pressed || previous == null) continue
                if (!shouldPan) continue
                // A lock taking effect mid-gesture, or a change a child already consumed, stops
                // panning for the rest of this gesture; only Release or Exit turns it back on.
                if (isLocked() || change.isConsumed) {
                    shouldPan = false
                    continue
                }
                val dragDelta = change.position - previous
                accumulatedDrag += dragDelta
                if (!isDragging && DragScrollHelper.dragDistance(accumulatedDrag) >= viewConfiguration.touchSlop) {
                    isDragging = true
                    // Scrolls against the drag, including the movement made under the slop.
                    // Example: a total of (10, -4) scrolls x by -10 and y by +4.
                    scrollX.dispatchRawDelta(-accumulatedDrag.x)
                    scrollY.dispatchRawDelta(-accumulatedDrag.y)
                    accumulatedDrag = androidx.compose.ui.geometry.Offset.Zero
                } else if (isDragging) {
                    scrollX.dispatchRawDelta(-dragDelta.x)
                    scrollY.dispatchRawDelta(-dragDelta.y)
                }
            }
            PointerEventType.Release, PointerEventType.Exit -> {
                lastPosition = null
                accumulatedDrag = androidx.compose.ui.geometry.Offset.Zero
                isDragging = false
                shouldPan = true
            }
        }
    }
}
