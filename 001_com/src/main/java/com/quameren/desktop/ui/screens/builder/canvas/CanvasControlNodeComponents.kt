/*
 * Draws the builder canvas's two flow-control cards: a route or condition card with one row per
 * path, and a join card. Both use small circular output handles to start connection drags. Each
 * card keeps its latest LayoutCoordinates in remembered state. Each placed handle stores its own
 * center in root coordinates for drag start, and reports its center relative to the card so the
 * caller can anchor connection lines. Drag events go from detectDragGestures straight to the
 * caller's start, drag, end and cancel callbacks. Both cards and the status pill take their colors
 * from one mapping over ControlRunDisplayState.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.ForkRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Shared by both card types so route and join cards have the same 10dp corners.
 */
private val NodeShape = RoundedCornerShape(10.dp)

/**
 * Renders a 320dp route or condition card: a header, a line naming the decision source, one row
 * per path and optional status and run-start lines. When connectionEnabled is true, a drag on a
 * path's handle calls onConnectionDragStart with that path's id. Whether or not drags are enabled,
 * each placed handle reports its card-local center through onConnectionHandleMeasured with the
 * path id. The card is clickable only when onOpen is non-null; with null it gets no click handling
 * at all.
 */
@Composable
fun CanvasRouteNode(model: CanvasRouteNodeUiModel, onOpen: (() -> Unit)?, connectionEnabled: Boolean = false, onConnectionDragStart: (String, Offset) -> Unit = { _, _ -> }, onConnectionDrag: (Offset) -> Unit = {}, onConnectionDragEnd: () -> Unit = {}, onConnectionDragCancel: () -> Unit = {}, onConnectionHandleMeasured: (String, Offset) -> Unit = { _, _ -> }, modifier: Modifier = Modifier) {
    // One status lookup drives the border here and the statusDetail text color further down.
    val colors = model.status.colors()
    val density = LocalDensity.current
    // Keyed on model.id, so a card that starts showing another node begins from null instead of
    // converting handle positions against the old node's coordinates.
    val routeLayoutCoordinates = remember(model.id) { mutableStateOf<LayoutCoordinates?>(null) }
    Surface(
        modifier = modifier.width(320.dp).testTag("canvas_control_node_${model.id}").semantics {
            // Built from the model, e.g. a route titled Fetch with 3 paths in status NEEDS_SETUP
            // reads "Route Fetch, 3 paths, needs setup".
            contentDescription = "${if (model.isCondition) "Condition" else "Route"} ${model.title}, ${model.paths.size} paths, ${model.status.name.lowercase().replace('_', ' ')}"
        }.onGloballyPositioned { layout -> routeLayoutCoordinates.writeRouteCoordinates(layout) }.then(if (onOpen != null) Modifier.clickable { onOpen() } else Modifier),
        shape = NodeShape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        border = BorderStroke(2.dp, colors.border),
    ) {
        Column(Modifier, Arrangement.spacedBy(10.dp)) {
            // Padding sits on the rows rather than the outer Column, so path rows below can span
            // the full card width.
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                Icon(Icons.Default.ForkRight, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
                Column(Modifier.weight(1f)) {
                    Text("FLOW CONTROL", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
                    Text(model.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                }
                ControlStatusPill(model.status)
            }
            // No start padding, so the 12dp dot is drawn flush with the card's left edge.
            Row(Modifier.padding(end = 14.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                Surface(Modifier.size(12.dp), CircleShape, MaterialTheme.colorScheme.tertiary, border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface)) {}
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(if (model.isCondition) "Condition" else "Route", style = MaterialTheme.typography.labelMedium)
                    Text("Decide using ${model.sourceLabel}", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    Text("First matching path runs", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Rows follow model order; an empty paths list draws no rows, and then no handles are
            // measured for this card.
            Column(verticalArrangement = Arrangement.Top) {  model.paths.forEach { path ->
                val labelColor = when {
                    path.selected -> MaterialTheme.colorScheme.tertiary
                    path.runStatus != null -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("canvas_path_anchor_${path.id}")
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        path.label,
                        Modifier.weight(1f),
                        color = labelColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A terminal path always shows the flag; the 8dp spacer only separates it from
                    // a handle drawn next to it.
                    if (path.terminal) {
                        Icon(Icons.Default.Flag, contentDescription = "Ends successfully", Modifier.size(15.dp), tint = labelColor)
                        if (connectionEnabled) Spacer(Modifier.size(8.dp))
                    }
                    // A terminal path gets a handle only while connections are enabled; a
                    // non-terminal path always gets one, enabled or not. The handle reports its
                    // position only if both the card and the handle are still attached, so nothing
                    // is sent while the card's coordinates are still null.
                    if (!path.terminal || connectionEnabled) {
                        ControlOutputHandle(
                            tag = "canvas_path_anchor_${path.id}_handle",
                            description = "Connect path ${path.label}",
                            color = labelColor,
                            enabled = connectionEnabled,
                            onDragStart = { offset -> onConnectionDragStart(path.id, offset) },
                            onDrag = onConnectionDrag,
                            onDragEnd = onConnectionDragEnd,
                            onDragCancel = onConnectionDragCancel,
                            onMeasured = { coordinates ->
                                val routeCoordinates = routeLayoutCoordinates.readRouteCoordinates()
                                if (routeCoordinates?.isAttached == true && coordinates.isAttached) {
                                    // Center in the handle's own pixels, e.g. a 14dp handle at
                                    // density 2 is 28 by 28 px, giving (14, 14).
                                    val center = Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
                                    // Converts that center into the card's coordinate space and
                                    // passes it through roundedDensityOffset with the current
                                    // density before tagging it with the path id.
                                    onConnectionHandleMeasured(path.id, routeCoordinates.localPositionOf(coordinates, center).roundedDensityOffset(density))
                                }
                            },
                        )
                    }
                    // Shown after the handle, e.g. NOT_SELECTED is shown as "not selected", in the
                    // same color as the label.
                    path.runStatus?.let {
                        Spacer(Modifier.size(6.dp))
                        Text(it.name.lowercase().replace('_', ' '), color = labelColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
            } }
            // Only present when the model has a detail; it uses the status content color, not the
            // surface colors.
            model.statusDetail?.let { Text(it, Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp), color = colors.content, style = MaterialTheme.typography.bodySmall) }
            if (model.isRunStart) Text("RUN START", Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Renders a 280dp join card with a header, the route it merges, the optional waited-for path and
 * detail text, and one output handle at the bottom right. Unlike the route card, its drag-start
 * and measured callbacks carry no path id, because the whole join has a single output.
 */
@Composable
fun CanvasJoinNode(model: CanvasJoinNodeUiModel, onOpen: (() -> Unit)?, connectionEnabled: Boolean = false, onConnectionDragStart: (Offset) -> Unit = {}, onConnectionDrag: (Offset) -> Unit = {}, onConnectionDragEnd: () -> Unit = {}, onConnectionDragCancel: () -> Unit = {}, onConnectionHandleMeasured: (Offset) -> Unit = {}, modifier: Modifier = Modifier) {
    val colors = model.status.colors()
    val density = LocalDensity.current
    // Same keyed reset as the route card, so a reused card never converts against a previous
    // join's coordinates.
    val joinLayoutCoordinates = remember(model.id) { mutableStateOf<LayoutCoordinates?>(null) }
    Surface(
        modifier = modifier.width(280.dp).testTag("canvas_control_node_${model.id}").semantics {
            // e.g. routeLabel "Fetch" in status PENDING reads "Join paths from Fetch, pending".
            contentDescription = "Join paths from ${model.routeLabel}, ${model.status.name.lowercase().replace('_', ' ')}"
        }.onGloballyPositioned { layout -> joinLayoutCoordinates.writeJoinCoordinates(layout) }.then(if (onOpen != null) Modifier.clickable { onOpen() } else Modifier),
        shape = NodeShape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        border = BorderStroke(2.dp, colors.border),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Default.CallMerge, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
                Column(Modifier.weight(1f)) {
                    Text("FLOW CONTROL", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
                    Text(model.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                }
                ControlStatusPill(model.status)
            }
            Text("Paths from ${model.routeLabel}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Drawn only when the model names a path; otherwise the line is left out.
            model.selectedPathLabel?.let { Text("Waited for: $it", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium) }
            model.statusDetail?.let { Text(it, color = colors.content, style = MaterialTheme.typography.bodySmall) }
            // End arrangement pushes the single handle to the right edge, inside the card's 14dp
            // padding.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The drag-start callback is forwarded directly, so the caller receives the
                // handle's stored root center with no id.
                ControlOutputHandle(
                    tag = "canvas_path_anchor_${model.id}_join_handle",
                    description = "Connect work after Join paths from ${model.routeLabel}",
                    color = MaterialTheme.colorScheme.tertiary,
                    enabled = connectionEnabled,
                    onDragStart = onConnectionDragStart,
                    onDrag = onConnectionDrag,
                    onDragEnd = onConnectionDragEnd,
                    onDragCancel = onConnectionDragCancel,
                    onMeasured = { coordinates ->
                        val joinCoordinates = joinLayoutCoordinates.readJoinCoordinates()
                        if (joinCoordinates?.isAttached == true && coordinates.isAttached) {
                            // Same center computation as the route handles: half the handle's
                            // measured pixel size on each axis.
                            val center = Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
                            // Converted into the join card's space and passed through
                            // roundedDensityOffset; skipped when either layout is detached.
                            onConnectionHandleMeasured(joinCoordinates.localPositionOf(coordinates, center).roundedDensityOffset(density))
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws one 14dp circular handle. Each time the handle is placed, it stores its root-space center
 * and calls onMeasured. When enabled, drag gestures on it are forwarded to the given callbacks.
 */
@Composable
private fun ControlOutputHandle(tag: String, description: String, color: Color, enabled: Boolean, onDragStart: (Offset) -> Unit, onDrag: (Offset) -> Unit, onDragEnd: () -> Unit, onDragCancel: () -> Unit, onMeasured: (androidx.compose.ui.layout.LayoutCoordinates) -> Unit) {
    // Root-space center of the handle, null until the first placement; keyed on tag so a different
    // anchor starts unmeasured.
    val offset = remember(tag) { mutableStateOf<Offset?>(null) }
    val onDragStartState = rememberUpdatedState(onDragStart)
    val onDragState = rememberUpdatedState(onDrag)
    val onDragEndState = rememberUpdatedState(onDragEnd)
    val onDragCancelState = rememberUpdatedState(onDragCancel)
    // zIndex 2 draws the handle above lower-index siblings in the same parent.
    Surface(
        modifier = Modifier
            .size(14.dp)
            .zIndex(2f)
            .testTag(tag)
            .semantics { contentDescription = description }
            .onGloballyPositioned { layout -> offset.recordNodeCenter(layout, onMeasured) }
            .then(
                if (enabled) {
                    // The gesture block is keyed only on tag, so changing callbacks does not
                    // restart an ongoing drag. onDragStart and onDrag read their State on each
                    // event and so call the latest lambdas. onDragEnd and onDragCancel do the
                    // same.
                    Modifier.pointerInput(tag) {
                        // The start callback gets the stored root center rather than the touch
                        // point, and is skipped while no center is stored yet; end and cancel are
                        // still forwarded. Each drag event is consumed and only its delta is
                        // passed on.
                        detectDragGestures(
                            onDragStart = { _ -> offset.value?.let { onDragStartState.value(it) } },
                            onDragEnd = { onDragEndState.value() },
                            onDragCancel = { onDragCancelState.value() },
                            onDrag = { change, dragAmount -> change.consume(); onDragState.value(dragAmount) },
                        )
                    }
                } else {
                    // Disabled handles get no pointer input, but onGloballyPositioned above still
                    // runs, so their positions keep being reported.
                    Modifier
                },
            ),
        shape = CircleShape,
        color = color,
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface),
    ) {}
}

/**
 * Small rounded label showing the status name in the status's own background, border and text
 * colors.
 */
@Composable
private fun ControlStatusPill(status: ControlRunDisplayState) {
    val colors = status.colors()
    Surface(shape = RoundedCornerShape(12.dp), color = colors.background, border = BorderStroke(1.dp, colors.border)) {
        // Enum name lowercased with underscores as spaces, e.g. NEEDS_SETUP shows as "needs
        // setup".
        Text(status.name.lowercase().replace('_', ' '), Modifier.padding(horizontal = 7.dp, vertical = 3.dp), color = colors.content, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Maps each status to one of four scheme groups: tertiary for success or ready, primary for
 * waiting or evaluating, error for blocked, failed or needs setup, and neutral surface for the
 * rest. The when is an expression with no else, so a new enum value will not compile until it is
 * given a branch here.
 */
@Composable
private fun ControlRunDisplayState.colors(): ControlColors {
    val scheme = MaterialTheme.colorScheme
    return when (this) {
        ControlRunDisplayState.SUCCEEDED, ControlRunDisplayState.READY -> ControlColors(scheme.tertiaryContainer, scheme.tertiary, scheme.onTertiaryContainer)
        ControlRunDisplayState.WAITING, ControlRunDisplayState.EVALUATING -> ControlColors(scheme.primaryContainer, scheme.primary, scheme.onPrimaryContainer)
        ControlRunDisplayState.BLOCKED, ControlRunDisplayState.FAILED, ControlRunDisplayState.NEEDS_SETUP -> ControlColors(scheme.errorContainer, scheme.error, scheme.onErrorContainer)
        ControlRunDisplayState.NOT_SELECTED, ControlRunDisplayState.PENDING, ControlRunDisplayState.CANCELLED -> ControlColors(scheme.surfaceContainerHighest, scheme.outline, scheme.onSurfaceVariant)
    }
}

/**
 * Takes the midpoint of the node's root bounds, e.g. left 100 and right 128 give x 114. It stores
 * that midpoint before calling onMeasured, so any drag started after a measurement uses the latest
 * center.
 */
private fun MutableState<Offset?>.recordNodeCenter(coordinates: androidx.compose.ui.layout.LayoutCoordinates, onMeasured: (androidx.compose.ui.layout.LayoutCoordinates) -> Unit) {
    val bounds = coordinates.boundsInRoot()
    val nodeCenter = Offset(bounds.left + (bounds.right - bounds.left) / 2f, bounds.top + (bounds.bottom - bounds.top) / 2f)
    this.writeDragOffset(nodeCenter)
    onMeasured(coordinates)
}

/**
 * These accessors only read or replace the state value; the route and join pairs behave
 * identically.
 */
private fun MutableState<LayoutCoordinates?>.readRouteCoordinates(): LayoutCoordinates? = value
private fun MutableState<LayoutCoordinates?>.writeRouteCoordinates(coordinates: LayoutCoordinates) {
    value = coordinates
}
private fun MutableState<LayoutCoordinates?>.readJoinCoordinates(): LayoutCoordinates? = value
private fun MutableState<LayoutCoordinates?>.writeJoinCoordinates(coordinates: LayoutCoordinates) {
    value = coordinates
}
/**
 * Replaces the stored drag origin; null is never written here, so once set the center stays until
 * the state is recreated.
 */
private fun MutableState<Offset?>.writeDragOffset(offset: Offset) {
    value = offset
}
