/*
 * Supplies a macOS-only title bar height and a Compose modifier that drags the window registered
 * in WindowController while the primary button is held. The drag uses screen coordinates from
 * MouseInfo, and the pointer and window positions captured at the press serve as the origin for
 * every later move. Off macOS the height is zero and the modifier returns itself unchanged.
 */
package com.quameren.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quameren.desktop.platform.OsSupport
import java.awt.MouseInfo

private val titleBarHeight: Dp = if (OsSupport.isMac()) 28.dp else 0.dp

val titleBarHeightDp: Dp get() = titleBarHeight

val titleBarInsets: WindowInsets
    get() = WindowInsets(0.dp, titleBarHeight, 0.dp, 0.dp)

fun Modifier.draggable(): Modifier {
    if (!OsSupport.isMac()) return this
    return this.pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown()
            val event = currentEvent
            if (!event.buttons.isPrimaryPressed) return@awaitEachGesture

            val win = WindowController.getWindow() ?: return@awaitEachGesture
            val pointerAtDown = MouseInfo.getPointerInfo()?.location ?: return@awaitEachGesture
            val winPos = win.location

            // Presses inside the top title bar strip are not handled here.
            val localY = pointerAtDown.y - winPos.y
            // For example, a press 20 px below the window's top gives localY 20, which is under
            // 28, so no drag starts.
            if (localY.toFloat() < titleBarHeight.value) return@awaitEachGesture

            while (true) {
                val moveEvent = awaitPointerEvent()
                val change = moveEvent.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val currentPointer = MouseInfo.getPointerInfo()?.location ?: continue
                // With the window starting at (100,50) and the pointer moving from (300,60) to
                // (340,90), the window is placed at (140,80).
                win.setLocation(
                    winPos.x + currentPointer.x - pointerAtDown.x,
                    winPos.y + currentPointer.y - pointerAtDown.y,
                )
                change.consume()
            }
        }
    }
}
