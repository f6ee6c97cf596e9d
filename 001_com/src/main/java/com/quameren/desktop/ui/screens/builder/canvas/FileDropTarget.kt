/*
 * Takes files dropped on the builder canvas and passes their absolute paths and a canvas position
 * to a callback. The drag callbacks keep two shared flags, drag-active and hovered, in step, and
 * both end and drop clear the two flags. A drop reads the hover flag first and converts the AWT
 * drop location by the screen density. It then asks DragScrollHelper whether to accept the drop.
 * Finally it maps the location into canvas coordinates with the sink's origin, scroll offsets,
 * viewport and the current scale, and uses the sink's fallback position when that gives nothing.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import java.io.File

internal class FileDropTarget(
    private val dragActive: MutableState<Boolean>,
    private val hovered: MutableState<Boolean>,
    private val dragEventSink: DragEventSink,
    private val density: Density,
    private val acceptsDrop: State<Boolean>,
    private val scale: State<Float>,
    private val onFilesDropped: State<(List<String>, Float?, Float?) -> Unit>,
) : DragAndDropTarget {
    override fun onStarted(event: DragAndDropEvent) {
        DragScrollHelper.setDragActive(dragActive, true)
    }

    override fun onEntered(event: DragAndDropEvent) {
        DragScrollHelper.setHovered(hovered, true)
    }

    override fun onExited(event: DragAndDropEvent) {
        DragScrollHelper.setHovered(hovered, false)
    }

    override fun onEnded(event: DragAndDropEvent) {
        DragScrollHelper.setDragActive(dragActive, false)
        DragScrollHelper.setHovered(hovered, false)
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Read before the flags are cleared below, because clearing them would lose whether the
        // pointer was over the target at drop time.
        val wasHovered = DragScrollHelper.readHovered(hovered)
        DragScrollHelper.setDragActive(dragActive, false)
        DragScrollHelper.setHovered(hovered, false)
        val transferable = event.awtTransferable
        // Only an AWT DropTargetDropEvent supplies a location; any other native event leaves the
        // position null.
        val nativeEvent = event.nativeEvent as? java.awt.dnd.DropTargetDropEvent
        val location = nativeEvent?.location
        // Drop location scaled by the screen density
        val position = location?.let {
            Offset(it.x * density.density, it.y * density.density)
        }
        if (!DragScrollHelper.canAcceptDrop(DragScrollHelper.readAcceptsDrop(acceptsDrop), transferable, position, dragEventSink.dropArea(), wasHovered)) return false
        val fileList = transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as? List<File>
        // A transfer whose file list is missing or empty returns false without calling the
        // callback.
        if (!fileList.isNullOrEmpty()) {
            val dropImagePosition = if (position != null) {
                DragScrollHelper.toCanvasPosition(
                    position,
                    dragEventSink.contentOrigin(),
                    dragEventSink.horizontalScroll(),
                    dragEventSink.verticalScroll(),
                    dragEventSink.viewportSize(),
                    density,
                    DragScrollHelper.readScale(scale),
                ) ?: dragEventSink.fallbackDropPosition()
            } else {
                dragEventSink.fallbackDropPosition()
            }
            // Passes x and y as null when neither the mapping nor the fallback gives a position.
            DragScrollHelper.readOnFilesDropped(onFilesDropped).invoke(fileList.map { it.absolutePath }, dropImagePosition?.x, dropImagePosition?.y)
            return true
        }
        return false
    }
}
