/*
 * Holds the state of one canvas: scroll offsets, zoom, node positions keyed by string id, item
 * sizes and indices, a selection box and a version counter. Fields backed by Compose snapshot
 * state cause recomposition when they change, but itemSizes and dirty are plain fields, so writing
 * them does not.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize

import com.quameren.desktop.domain.models.builder.CanvasPosition

/** Observable canvas interaction state. */
@Stable
class CanvasViewState(
    zoom: Float = 1f,
    val position: CanvasPosition? = null,
) {
    /**
     * Both scroll states start at offset 0.
     */
    val horizontalScroll: ScrollState = ScrollState(0)
    val verticalScroll: ScrollState = ScrollState(0)

    val nodeStates = mutableStateMapOf<String, CanvasNodePosition>()
    val itemSizes = mutableMapOf<String, DpSize>()
    val itemIndices = mutableStateMapOf<String, Int>()

    var version by mutableStateOf(0)
    var selection by mutableStateOf<CanvasLayoutBounds?>(null)
    var dirty: Boolean = false

    // Zoom is clamped to the range 0.4..2.0 on creation.
    var zoom: Float by mutableStateOf(zoom.coerceIn(0.4f, 2.0f))
}
