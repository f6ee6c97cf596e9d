/*
 * Recomputes the selection from the bounds and the point (x, y) and stores it on the controller.
 * It then scrolls each axis only where the origin shift grew, converting that dp growth to pixels
 * with the given density.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Übernimmt die aus der aktuellen Auswahl berechnete neue Auswahl und scrollt
 * nur in den Richtungen nach, in denen die Ursprungsverschiebung gewachsen ist.
 */
internal class EdgeScrollDispatcher(
    private val controller: DragController,
    private val bounds: ScrollBounds,
    private val x: Float,
    private val y: Float,
    private val density: Density,
    private val count: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // While the count is above zero, nothing is recomputed or scrolled.
        if (CanvasControls.readCount(count) > 0) return
        val current = controller.selection ?: return
        val offset = CanvasControls.computeOffset(bounds, x, y, current)
        // Equal offsets mean nothing changed, so the selection is not rewritten and no scroll is
        // sent.
        if (offset == current) return

        val deltaH = offset.originShift.x - current.originShift.x
        val deltaV = offset.originShift.y - current.originShift.y
        controller.selection = offset
        // A shrinking shift scrolls nothing. For example, an x shift going from 10 to 30 gives
        // deltaH 20, which at density 2 dispatches 40px.
        if (deltaH > 0) controller.horizontalScroll.dispatchRawDelta(with(density) { deltaH.dp.toPx() })
        if (deltaV > 0) controller.verticalScroll.dispatchRawDelta(with(density) { deltaV.dp.toPx() })
    }
}
