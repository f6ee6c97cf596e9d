package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * Where the canvas sits in the window, as the file drop target and the camera reports need it:
 * the visible viewport's bounds in root pixels, its scroll states and the canvas zoom. Every
 * field starts null and is set separately once the viewport has been laid out.
 */
class DragEventSink {
    /** Top-left of the visible viewport in root pixels. */
    var startOffset: Offset? = null

    /** The visible viewport in root pixels. */
    var bounds: Rect? = null

    /** The last drop point in canvas units, when a drop had one. */
    var dropOffset: Offset? = null

    /** Size of the visible viewport. */
    var size: DpSize? = null

    var horizontal: ScrollState? = null
    var vertical: ScrollState? = null

    /** The canvas zoom the viewport shows. */
    var zoom: Float = 1f

    fun dropArea(): Rect? = bounds

    fun contentOrigin(): Offset? = startOffset

    fun horizontalScroll(): ScrollState? = horizontal

    fun verticalScroll(): ScrollState? = vertical

    fun viewportSize(): DpSize? = size

    /** Top-left of a default-size node centred on the drop point, or null without a drop point. */
    fun topLeftFromCenter(): Offset? {
        val drop = dropOffset ?: return null
        return Offset(drop.x - NODE_SIZE.width.value / 2f, drop.y - NODE_SIZE.height.value / 2f)
    }

    /**
     * Where dropped files land when the drop point cannot be mapped: the last drop point, else the
     * middle of the visible viewport in canvas units, else nowhere in particular (null).
     */
    fun fallbackDropPosition(): Offset? {
        topLeftFromCenter()?.let { return it }
        val viewport = size ?: return null
        val scrollX = horizontal?.value ?: 0
        val scrollY = vertical?.value ?: 0
        val density = bounds?.let { area -> if (viewport.width.value > 0f) area.width / viewport.width.value else null } ?: 1f
        return Offset(
            (scrollX / density + viewport.width.value / 2f) / zoom,
            (scrollY / density + viewport.height.value / 2f) / zoom,
        )
    }

    private companion object {
        val NODE_SIZE = DpSize(220.dp, 84.dp)
    }
}
