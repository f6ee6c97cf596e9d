package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector

/*
 * Small helpers the canvas parts call: label editing, menus, port pills, hit tests and drag
 * distances.
 */

/** Label editing on the canvas (the workflow name): commit on Enter, restore on Escape. */
object CanvasControls {
    /** Commits the trimmed text when it is not blank, then leaves editing either way. */
    fun commitEdit(onCommit: (String) -> Unit, textFieldValue: MutableState<TextFieldValue>, editing: MutableState<Boolean>) {
        val text = textFieldValue.value.text.trim()
        if (text.isNotEmpty()) onCommit(text)
        editing.value = false
    }

    fun setTextFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
        state.value = value
    }

    fun setEditing(state: MutableState<Boolean>, editing: Boolean) {
        state.value = editing
    }

    /* The canvas layout: content extents, the origin shift that keeps nodes left of or above 0
     * visible, and the scroll positions that show a canvas point. */

    fun readFloat(state: State<Float>): Float = state.value

    fun readCount(state: MutableState<Int>): Int = state.value

    fun isPending(state: MutableState<Boolean>): Boolean = state.value

    fun setPending(state: MutableState<Boolean>, pending: Boolean) {
        state.value = pending
    }

    /** How close to the content's edge a scroll stops, so the first node is not flush with it. */
    fun edgeThreshold(): Dp = 16.dp

    /**
     * The layout for [bounds] in a viewport of [x] by [y] canvas units: content left of or above 0
     * is shifted in by its overhang plus a margin, and the canvas is at least the viewport.
     */
    fun computeOffset(bounds: ScrollBounds, x: Float, y: Float): CanvasLayoutBounds {
        val shift = Offset(
            if (bounds.minX() < 0f) -bounds.minX() + LAYOUT_MARGIN else 0f,
            if (bounds.minY() < 0f) -bounds.minY() + LAYOUT_MARGIN else 0f,
        )
        return CanvasLayoutBounds(
            shift,
            DpSize(
                maxOf(bounds.maxRight() + shift.x + LAYOUT_MARGIN, x).dp,
                maxOf(bounds.maxBottom() + shift.y + LAYOUT_MARGIN, y).dp,
            ),
        )
    }

    /** As [computeOffset], but never smaller than [current]: the canvas only grows while shown. */
    fun computeOffset(bounds: ScrollBounds, x: Float, y: Float, current: CanvasLayoutBounds): CanvasLayoutBounds {
        val next = computeOffset(bounds, x, y)
        return CanvasLayoutBounds(
            Offset(maxOf(next.originShift.x, current.originShift.x), maxOf(next.originShift.y, current.originShift.y)),
            DpSize(maxOf(next.size.width, current.size.width), maxOf(next.size.height, current.size.height)),
        )
    }

    /** The scroll position (px) that puts canvas point [position] at ([offsetX], [offsetY]) px of the viewport. */
    fun scrollTargetOf(position: Offset, offsetX: Float, offsetY: Float, originShift: Offset, density: Density, zoom: Float): Offset =
        with(density) {
            Offset(
                ((position.x + originShift.x) * zoom).dp.toPx() - offsetX,
                ((position.y + originShift.y) * zoom).dp.toPx() - offsetY,
            )
        }

    /** The canvas point shown at ([x], [y]) dp of the viewport for the given scroll positions (px). */
    fun canvasPositionOf(horizontal: Int, vertical: Int, x: Float, y: Float, originShift: Offset, density: Density, zoom: Float): Offset? {
        if (zoom <= 0f) return null
        return with(density) {
            Offset(
                (horizontal.toDp().value + x) / zoom - originShift.x,
                (vertical.toDp().value + y) / zoom - originShift.y,
            )
        }
    }

    private const val LAYOUT_MARGIN = 40f
}

/** The content extents the canvas layout is computed from ([CanvasContentExtents]). */
typealias ScrollBounds = CanvasContentExtents

/**
 * Takes each camera center the canvas shows: it is kept as the point dropped files land on when
 * theirs cannot be mapped, and handed to [handler] (the workflow's stored camera center).
 */
internal class PositionCollector(
    private val sink: DragEventSink,
    private val handler: State<(Float, Float) -> Unit>,
) : FlowCollector<Offset?> {
    override suspend fun emit(value: Offset?) {
        val center = value ?: return
        sink.dropOffset = center
        handler.value(center.x, center.y)
    }
}

/** Drag helpers of the canvas's pan gesture and of its file drop target. */
object DragScrollHelper {
    /** How far a drag has gone, in pixels, whatever its direction. */
    fun dragDistance(drag: Offset): Float = drag.getDistance()

    fun setDragActive(state: MutableState<Boolean>, active: Boolean) {
        state.value = active
    }

    fun setHovered(state: MutableState<Boolean>, hovered: Boolean) {
        state.value = hovered
    }

    fun readHovered(state: MutableState<Boolean>): Boolean = state.value

    fun readAcceptsDrop(state: State<Boolean>): Boolean = state.value

    fun readScale(state: State<Float>): Float = state.value

    fun readOnFilesDropped(state: State<(List<String>, Float?, Float?) -> Unit>): (List<String>, Float?, Float?) -> Unit = state.value

    /**
     * A drop is taken when the canvas accepts drops, the payload is a file list, and the drop
     * arrived over the canvas (it was hovering, or its point lies in the drop area).
     */
    fun canAcceptDrop(accepts: Boolean, transferable: Transferable, position: Offset?, dropArea: Rect?, wasHovered: Boolean): Boolean =
        accepts &&
            transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
            (wasHovered || (position != null && dropArea?.contains(position) == true))

    /**
     * The canvas point (dp, unzoomed) under a window point in pixels, or null when it lies outside
     * the visible viewport or the viewport has not been laid out.
     */
    fun toCanvasPosition(
        position: Offset,
        contentOrigin: Offset?,
        horizontal: ScrollState?,
        vertical: ScrollState?,
        viewportSize: DpSize?,
        density: Density,
        scale: Float,
    ): Offset? {
        val origin = contentOrigin ?: return null
        val size = viewportSize ?: return null
        val local = position - origin
        val width = with(density) { size.width.toPx() }
        val height = with(density) { size.height.toPx() }
        if (local.x < 0f || local.y < 0f || local.x > width || local.y > height) return null
        val zoom = scale.takeIf { it > 0f } ?: 1f
        return Offset(
            (local.x + (horizontal?.value ?: 0)) / density.density / zoom,
            (local.y + (vertical?.value ?: 0)) / density.density / zoom,
        )
    }
}

/** A measured handle offset in pixels as whole canvas units (dp). */
internal fun Offset.roundedDensityOffset(density: Density): Offset = with(density) {
    Offset(x.toDp().value.roundToInt().toFloat(), y.toDp().value.roundToInt().toFloat())
}

/** Closes a menu or an editor when the part that showed it leaves the composition. */
internal fun resetStates(visibleState: MutableState<Boolean>, sourceState: State<Boolean>, value: Boolean) {
    visibleState.value = value
    (sourceState as? MutableState<Boolean>)?.value = value
}

internal fun setPressOffset(state: MutableState<IntOffset>, offset: IntOffset) {
    state.value = offset
}

internal fun setPressed(state: MutableState<Boolean>, pressed: Boolean) {
    state.value = pressed
}

/** The port of a worker card hit by a secondary press. */
internal data class CanvasPortHit(
    val nodeId: String,
    val portId: String,
    val direction: PortDirection,
)

/**
 * The port under [position], both in the card's own space: only ports inside [sourceRect] and
 * listed in [menuPorts] (the ports with something to act on) answer.
 */
internal fun hitTestPort(
    position: Offset,
    sourceRect: Rect,
    anchors: Map<CanvasPortContextKey, Rect>,
    menuPorts: Set<CanvasPortContextKey>,
): CanvasPortHit? {
    if (!sourceRect.contains(position)) return null
    val key = anchors.entries.firstOrNull { (key, rect) -> key in menuPorts && rect.contains(position) }?.key ?: return null
    return CanvasPortHit(key.workerId, key.portId, key.direction)
}

/** The worker's own actions as the menu's one section, or no section without actions. */
internal fun workerMenuSections(items: List<CanvasMenuAction>): List<CanvasMenuSection> =
    if (items.isEmpty()) emptyList() else listOf(CanvasMenuSection("Worker", items))

/** One menu row per action; choosing one dismisses the menu first. */
@Composable
internal fun CanvasMenuActionList(items: List<CanvasMenuAction>, onDismiss: () -> Unit) {
    items.forEach { action ->
        val tint = when {
            action.destructive -> MaterialTheme.colorScheme.error
            action.primaryTint -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurface
        }
        DropdownMenuItem(
            text = {
                Column {
                    Text(action.label, color = tint)
                    action.description?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = mutedTextColor()) }
                }
            },
            leadingIcon = { Icon(action.icon, contentDescription = null, tint = tint) },
            onClick = {
                onDismiss()
                action.onClick()
            },
            modifier = action.testTag?.let { Modifier.testTag(it) } ?: Modifier,
        )
    }
}

/** The port pill's name for [artifactTypeLabel]. */
internal fun portKindLabel(kind: ArtifactKind, cardinality: ArtifactCardinality): String = artifactTypeLabel(kind, cardinality)

@Composable
internal fun mutedTextColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
internal fun itemizationChipColor(): Color = MaterialTheme.colorScheme.tertiary

/** The port's issue as a short marker in its severity's color. */
@Composable
internal fun renderIssue(issue: CanvasPortIssueUiModel) {
    val color = if (issue.severity == IssueSeverity.ERROR) MaterialTheme.colorScheme.error else Color(0xFFB45309)
    Text(
        text = if (issue.severity == IssueSeverity.ERROR) "⚠ ${issue.message}" else "! ${issue.message}",
        color = color,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        maxLines = 2,
    )
}

/** How many sources feed the port, split into connections and bindings, with their details. */
@Composable
internal fun renderConnections(port: CanvasPortUiModel) {
    val text = when {
        port.connectionCount == 0 -> if (port.required) "Not connected (required)" else "Not connected"
        port.bindingSourceCount == 0 && port.connectionSourceCount == 0 -> "${port.connectionCount} connected"
        else -> "${port.connectionSourceCount} from workers · ${port.bindingSourceCount} from sources"
    }
    Text(text, color = mutedTextColor(), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
    port.sourceDetails.forEach { detail ->
        Row(Modifier.padding(start = 4.dp)) {
            Text("· $detail", color = mutedTextColor(), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
        }
    }
}

/** The measured side of a port: inputs take links on the left, outputs give them on the right. */
typealias CanvasPortDirection = PortDirection

/**
 * Records where a port's link attaches, from the top-left of its row in canvas units: the row's
 * left middle for an input, its right middle for an output. A worker whose row size is not known
 * keeps the row's top-left.
 */
internal fun updateMeasuredPortAnchor(
    anchorSizes: Map<String, DpSize>,
    nodeAnchors: SnapshotStateMap<CanvasPortAnchorKey, Offset>,
    workerId: String,
    direction: CanvasPortDirection,
    portId: String,
    offset: Offset,
) {
    val size = anchorSizes[workerId]
    val anchor = when {
        size == null -> offset
        direction == PortDirection.INPUT -> Offset(offset.x, offset.y + size.height.value / 2f)
        else -> Offset(offset.x + size.width.value, offset.y + size.height.value / 2f)
    }
    val key = CanvasPortAnchorKey(workerId, direction, portId)
    if (nodeAnchors[key] != anchor) nodeAnchors[key] = anchor
}

/**
 * A node drag starting or ending on the canvas: the drag flag follows it, and when the drag ends
 * the dragged index and the hovered grid cell are cleared so the next drag starts clean. The
 * scroll states stay where the drag left them.
 */
internal fun onCanvasNodeDragActiveChanged(
    horizontalScroll: ScrollState,
    verticalScroll: ScrollState,
    dragActive: MutableState<Boolean>,
    dragIndex: MutableState<Int?>,
    hoverCell: MutableState<Pair<Int, Int>?>,
    active: Boolean,
) {
    dragActive.value = active
    if (!active) {
        dragIndex.value = null
        hoverCell.value = null
    }
}
