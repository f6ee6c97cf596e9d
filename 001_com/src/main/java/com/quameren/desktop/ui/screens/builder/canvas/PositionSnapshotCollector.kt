/*
 * Turns the current selection, both scroll values and the zoom into a canvas position for the
 * point (x, y). Each result is handed to a PositionCollector built from the sink and the handler,
 * and the collection keeps suspending until the calling coroutine is cancelled.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Beobachtet Auswahl, Scrollstände und Zoom und reicht jede daraus berechnete
 * Position an den Sink weiter.
 */
internal class PositionSnapshotCollector(
    private val controller: DragController,
    private val x: Float,
    private val y: Float,
    private val density: Density,
    private val zoomState: State<Float>,
    private val sink: DragEventSink,
    private val handler: State<(Float, Float) -> Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // snapshotFlow reruns the block whenever snapshot state it read changes, such as the
        // scroll values or the zoom. It emits only results that differ from the previous one.
        snapshotFlow { computeOffset(controller, x, y, density, zoomState) }
            .collect(PositionCollector(sink, handler))
    }

    private fun computeOffset(
        controller: DragController,
        x: Float,
        y: Float,
        density: Density,
        zoomState: State<Float>,
    ): Offset? {
        // With no selection, the flow emits null instead of a position.
        val current = controller.selection ?: return null
        return CanvasControls.canvasPositionOf(
            controller.horizontalScroll.value,
            controller.verticalScroll.value,
            x,
            y,
            current.originShift,
            density,
            CanvasControls.readFloat(zoomState),
        )
    }
}
