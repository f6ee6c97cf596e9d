package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Wirkt nur, wenn das Pending-Flag gesetzt, der Dispatcher aktiv und kein Zähler offen ist.
 * Setzt dann die neue Auswahl und verschiebt beide Scrollstände um die Differenz der Ursprungsverschiebung.
 */
internal class ScrollDeltaDispatcher(
    private val active: Boolean,
    private val controller: DragController,
    private val bounds: ScrollBounds,
    private val x: Float,
    private val y: Float,
    private val density: Density,
    private val pending: MutableState<Boolean>,
    private val count: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!CanvasControls.isPending(pending) || !active) return
        if (CanvasControls.readCount(count) > 0) return

        // The flag is cleared before the selection checks, so a null selection or an unchanged
        // offset still consumes the pending request.
        CanvasControls.setPending(pending, false)
        val current = controller.selection ?: return
        val offset = CanvasControls.computeOffset(bounds, x, y)
        if (offset == current) return

        controller.selection = offset
        // Both axes scroll by the signed change in origin shift, converted from dp to pixels. For
        // example, a shift from 40 to 100 scrolls by 60 dp.
        controller.horizontalScroll.dispatchRawDelta(with(density) { (offset.originShift.x - current.originShift.x).dp.toPx() })
        controller.verticalScroll.dispatchRawDelta(with(density) { (offset.originShift.y - current.originShift.y).dp.toPx() })
    }
}
