/*
 * Provides a remembered pane width, a drag handle that reports horizontal movement in Dp, and a
 * clamp that keeps a width within bounds. The three pieces share no state: a caller can add each
 * reported delta to the remembered width and pass the sum through clampPaneWidth.
 */
package com.quameren.desktop.ui.navigation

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
 * The initial width is used only on first composition, so later changes to initial are ignored
 * while this state stays remembered.
 */
@Composable
fun rememberResizablePaneWidth(initial: Dp): MutableState<Dp> = remember { mutableStateOf(initial) }

@Composable
fun VerticalResizeHandle(onDragDelta: (Dp) -> Unit, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Lets the gesture block, which restarts only when density changes, still call the newest
    // callback passed in.
    val currentOnDragDelta = rememberUpdatedState(onDragDelta)
    Box(
        modifier = modifier
            .width(6.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .pointerInput(density) {
                // consume() stops enclosing handlers from also reacting to the same drag.
                detectDragGestures { change, amount ->
                    change.consume()
                    // Only the horizontal drag distance is reported, converted from pixels to Dp.
                    currentOnDragDelta.value(with(density) { amount.x.toDp() })
                }
            }
    )
}

/**
 * For example, 450 dp with bounds 200 and 400 gives 400; if min exceeds max, any value below min
 * returns min.
 */
fun clampPaneWidth(value: Dp, min: Dp, max: Dp): Dp = when {
    value < min -> min
    value > max -> max
    else -> value
}
