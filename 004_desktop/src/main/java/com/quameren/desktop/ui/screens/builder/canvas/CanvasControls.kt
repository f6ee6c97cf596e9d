package com.quameren.desktop.ui.screens.builder.canvas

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import kotlin.math.roundToInt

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
}

/** Drag helpers of the canvas's pan gesture. */
object DragScrollHelper {
    /** How far a drag has gone, in pixels, whatever its direction. */
    fun dragDistance(drag: Offset): Float = drag.getDistance()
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
