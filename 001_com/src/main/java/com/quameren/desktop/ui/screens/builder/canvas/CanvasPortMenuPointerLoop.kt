/*
 * Listens to pointer events until its coroutine is cancelled, reacting only to secondary-button
 * presses. Each press stores the pointer position as the menu offset, hit-tests ports against the
 * anchors, and rebuilds the menu sections from port formats and worker items. It then opens the
 * menu only when some action exists, so the caller's composable reads menuOffset, menuSections and
 * menuOpen after each press.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Opens the context menu on a secondary-button press, offering port actions when a port was hit.
internal suspend fun AwaitPointerEventScope.CanvasPortMenuPointerLoop(
    anchors: SnapshotStateMap<CanvasPortContextKey, Rect>,
    menuOffset: MutableState<IntOffset>,
    sourceRect: MutableState<Rect>,
    connections: State<Set<CanvasPortContextKey>>,
    formatsFor: State<(String, String, PortDirection) -> List<CanvasMenuAction>>,
    workerItems: State<List<CanvasMenuAction>>,
    menuSections: MutableState<List<CanvasMenuSection>>,
    menuOpen: MutableState<Boolean>
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // The first change is taken as the press position.
            val position = event.changes.first().position
            // Rounds to whole pixels, for example (10.6, 3.2) becomes (11, 3).
            menuOffset.value = IntOffset(position.x.roundToInt(), position.y.roundToInt())
            val port = hitTestPort(position, sourceRect.value, anchors, connections.value)
            // On a port hit, port actions come before worker items and any empty group is skipped.
            // For example, a port with no formats and two worker items yields only a "Worker"
            // section.
            menuSections.value = if (port != null) {
                val portActions = formatsFor.value(port.nodeId, port.portId, port.direction)
                buildList {
                    if (portActions.isNotEmpty()) {
                        add(CanvasMenuSection("Port connections", portActions))
                    }
                    if (workerItems.value.isNotEmpty()) {
                        add(CanvasMenuSection("Worker", workerItems.value))
                    }
                }
            } else {
                workerMenuSections(workerItems.value)
            }
            // With no actions in any section the menu stays closed, even after a hit.
            menuOpen.value = menuSections.value.any { it.actions.isNotEmpty() }
            // Events are consumed only when the menu opens, so other handlers still see presses
            // that open nothing.
            if (menuOpen.value) {
                event.changes.forEach { it.consume() }
            }
        }
    }
}
