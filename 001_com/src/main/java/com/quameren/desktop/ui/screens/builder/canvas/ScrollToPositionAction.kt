/*
 * Runs a one-shot initial scroll on the controller's horizontal and vertical scroll states. With a
 * stored position, it converts that point through the zoom, origin shift and offsets into a scroll
 * target. Otherwise it scrolls to the origin shift, widened by negative minimum bounds, minus an
 * edge threshold.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Scrollt einmalig zur gespeicherten Position. Gibt es keine, scrollt der Canvas
 * zur Ursprungsverschiebung abzüglich des Randabstands, nie unter 0.
 */
internal class ScrollToPositionAction(
    private val controller: DragController,
    private val offsetX: Float,
    private val offsetY: Float,
    private val pointDensity: Density,
    private val scrollDensity: Density,
    private val zoomState: State<Float>,
    private val bounds: ScrollBounds,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is set before the selection check, so a later call does nothing even if this
        // one found no selection.
        if (controller.dirty) return
        controller.dirty = true
        val current = controller.selection ?: return
        val position = controller.position
        if (position != null) {
            val offset = CanvasControls.scrollTargetOf(
                Offset(position.x, position.y),
                offsetX,
                offsetY,
                current.originShift,
                pointDensity,
                CanvasControls.readFloat(zoomState),
            )
            // Targets are rounded to whole pixels because scrollTo takes an Int.
            controller.horizontalScroll.scrollTo(offset.x.roundToInt())
            controller.verticalScroll.scrollTo(offset.y.roundToInt())
            return
        }

        // The threshold is converted to pixels with the scroll density, while the stored position
        // path uses the point density.
        val threshold = with(scrollDensity) { CanvasControls.edgeThreshold().toPx() }
        // Only a negative minimum bound counts. For example, originShift.x 100dp with minX -20
        // gives 80dp, which is 160px at density 2, and the threshold is then subtracted.
        val px = with(scrollDensity) { (current.originShift.x + min(0f, bounds.minX())).dp.toPx() } - threshold
        val py = with(scrollDensity) { (current.originShift.y + min(0f, bounds.minY())).dp.toPx() } - threshold
        // Values are clamped at 0, so a shift smaller than the threshold scrolls to the start
        // rather than to a negative value.
        controller.horizontalScroll.scrollTo(px.roundToInt().coerceAtLeast(0))
        controller.verticalScroll.scrollTo(py.roundToInt().coerceAtLeast(0))
    }
}
