/*
 * Supplies a remembered pane width, a thin draggable vertical handle that reports horizontal drag
 * distance in dp, and a clamp helper. The handle keeps no width of its own, so a caller must add
 * each reported delta to its own state and clamp the result.
 */
package com.quameren.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/**
 * Remembers a pane width, starting at [initial].
 */
@Composable
fun rememberResizablePaneWidth(initial: Dp): MutableState<Dp> =
    // NOTE: Simple persisted state across recompositions.
    remember { mutableStateOf(initial) }

/**
 * A simple draggable vertical separator for resizable side panels.
 */
@Composable
fun VerticalResizeHandle(
    onDragDelta: (dx: Dp) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drag amounts arrive in pixels and are converted to dp with this density. It is also the
    // pointerInput key, so a density change restarts the gesture detector.
    val density = LocalDensity.current
    // Lets the running gesture coroutine call the latest callback without restarting when the
    // lambda changes.
    val currentOnDragDelta = rememberUpdatedState(onDragDelta)

    Box(
        modifier = modifier
            .width(6.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
            // Show a horizontal resize cursor while hovering the handle.
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .pointerInput(density) {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Each delta is per event, not cumulative. At density 2, a 10 px move gives 5
                    // dp.
                    val dx = with(density) { dragAmount.x.toDp() }
                    currentOnDragDelta.value(dx)
                }
            },
    )
}

/**
 * For example, clampPaneWidth(350.dp, 120.dp, 300.dp) gives 300.dp. If min exceeds max, a value
 * below min still returns min.
 */
fun clampPaneWidth(value: Dp, min: Dp, max: Dp): Dp =
    when {
        value < min -> min
        value > max -> max
        else -> value
    }
