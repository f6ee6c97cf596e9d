package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drives the per-box drag gesture: when the drag begins, reports the stored
 * offset (if any) to onDragStart, consumes each motion and forwards its delta
 * to onDrag, and calls onDragEnd or onDragCancel when finished.
 */
internal class DragGestureHandler(
    private val dragOffset: MutableState<Offset?>,
    private val onDragStart: State<(Offset) -> Unit>,
    private val onDragEnd: State<() -> Unit>,
    private val onDragCancel: State<() -> Unit>,
    private val onDrag: State<(Offset) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Callbacks are read through State.value at each event, so lambdas swapped during a drag
        // take effect without restarting the gesture.
        detectDragGestures(
            onDragStart = {
                val start = dragOffset.value
                if (start != null) {
                    // The gesture's own start position is ignored. onDragStart fires only while
                    // dragOffset holds a value.
                    onDragStart.value(start)
                }
            },
            onDragEnd = { onDragEnd.value() },
            onDragCancel = { onDragCancel.value() },
            onDrag = { change, dragAmount ->
                change.consume()
                onDrag.value(dragAmount)
            },
        )
    }
}
