/*
 * Renders the collapsible "Run per item" section of a worker's builder settings, turning a
 * WorkerItemization value into a mode switch, a port picker, concurrency, pacing, failure-policy,
 * item-limit and timeout controls, and a folder preview. The section never keeps its own copy of
 * the config: every control builds a new value with copy() and hands it to onItemizationChange,
 * then re-renders from whatever the caller passes back in. Only view state lives in remember:
 * whether the section and each dropdown are open, and the raw text of each number field.
 * ItemizationNumberField commits only parsed, in-range numbers, and describeItemization supplies
 * the one-line summary shown while the section is collapsed.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.usecases.builder.InputPortOption
import com.quameren.workerplugin.sdk.domain.ItemFailurePolicy
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import com.quameren.workerplugin.sdk.domain.WorkerItemizationMode

/**
 * Stateless with respect to the config: itemization is read on each recomposition, and changes
 * only take effect once the caller stores the value sent through onItemizationChange and
 * recomposes with it. eligiblePorts is the list of ports that can be iterated over, and
 * outputFolderName only feeds the folder preview.
 */
@Composable
fun WorkerItemizationConfig(
    itemization: WorkerItemization,
    eligiblePorts: List<InputPortOption>,
    outputFolderName: String,
    onItemizationChange: (WorkerItemization) -> Unit,
) {
    // Read from the passed-in config, not from the switch, so the detailed controls below appear
    // or vanish only after the caller applies the change.
    val perItem = itemization.isPerItem
    // Starts expanded when per-item mode is already on.
    var expanded by remember { mutableStateOf(perItem) }
    // Null when per-item mode has no port id yet, or when the stored id no longer matches any
    // eligible port. The summary, picker label and description below all handle that case.
    val iteratedPort = eligiblePorts.firstOrNull { it.id == itemization.iteratedInputPortId }

    Column(modifier = Modifier.testTag("worker_itemization_section")) {
        // The whole header row is the expand/collapse target, so clicking the label or the summary
        // toggles it, not just the chevron.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Repeat,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("Run per item", style = MaterialTheme.typography.labelLarge)
            // With weight 1 here and weight 3 with fill = false on the summary, the summary can
            // take up to three quarters of the free width but shrinks to fit short text. Longer
            // text is cut with an ellipsis.
            Spacer(Modifier.weight(1f))
            if (!expanded) {
                Text(
                    text = describeItemization(itemization, iteratedPort?.label),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(3f, fill = false),
                )
            }
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
            )
        }

        if (expanded) {
            // With no ports, the switch is not shown at all, so per-item mode cannot be turned on
            // from here.
            if (eligiblePorts.isEmpty()) {
                Text(
                    "This worker has no input ports, so there is nothing to iterate over.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Run this worker once for every artifact on one input port.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    Switch(
                        checked = perItem,
                        onCheckedChange = { on ->
                            onItemizationChange(
                                if (on) {
                                    // Reuses a previously chosen port that is still eligible, since
                                    // turning the mode off keeps the id. Otherwise it takes the
                                    // default port, then the first one. first() cannot throw here
                                    // because this branch only renders when eligiblePorts is non-empty.
                                    val port = iteratedPort?.id
                                        ?: eligiblePorts.firstOrNull { it.isDefault }?.id
                                        ?: eligiblePorts.first().id
                                    itemization.copy(
                                        mode = WorkerItemizationMode.PER_ITEM,
                                        iteratedInputPortId = port,
                                    )
                                } else {
                                    // Only the mode changes, so concurrency, pacing, limits and
                                    // failure policy are kept for the next time the mode is
                                    // switched on.
                                    itemization.copy(mode = WorkerItemizationMode.BATCH)
                                },
                            )
                        },
                        modifier = Modifier.testTag("worker_itemization_toggle"),
                    )
                }

                // Everything below is tuning for per-item runs and is hidden in batch mode, even
                // while the section is expanded.
                if (perItem) {
                    Spacer(Modifier.height(12.dp))

                    ItemizationLabelledRow("Iterate over") {
                        // Remembered inside the labelled row's content, so the open/closed state
                        // belongs to this picker only and is reset whenever per-item mode is
                        // switched off and on again.
                        var pickerOpen by remember { mutableStateOf(false) }
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            OutlinedButton(
                                onClick = { pickerOpen = true },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("worker_itemization_port_picker"),
                            ) {
                                // Receives iteratedPort, which may be null, and passes the
                                // button's RowScope on to the label.
                                InputPortPickerLabel(iteratedPort).Content(this)
                            }
                            DropdownMenu(
                                expanded = pickerOpen,
                                onDismissRequest = { pickerOpen = false },
                            ) {
                                // Each entry sets PER_ITEM mode again together with the id, so the
                                // stored config stays consistent even if it is built from a batch
                                // value. The check mark compares against the stored id, so no
                                // entry is checked when that id matches no eligible port.
                                eligiblePorts.forEach { option ->
                                    DropdownMenuItem(
                                        text = { InputPortMenuRow(option, selected = option.id == itemization.iteratedInputPortId) },
                                        onClick = {
                                            pickerOpen = false
                                            onItemizationChange(
                                                itemization.copy(
                                                    mode = WorkerItemizationMode.PER_ITEM,
                                                    iteratedInputPortId = option.id,
                                                ),
                                            )
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // Indented by the 132 dp label column so it lines up under the picker.
                    val iterated = iteratedPort
                    // The description line appears only when the stored id resolves to an eligible
                    // port.
                    if (iterated != null) {
                        Text(
                            iterated.description,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 132.dp),
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    ItemizationLabelledRow("At a time") {
                        var concurrencyOpen by remember { mutableStateOf(false) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(contentAlignment = Alignment.TopStart) {
                                OutlinedButton(
                                    onClick = { concurrencyOpen = true },
                                    modifier = Modifier
                                        .width(96.dp)
                                        .testTag("worker_itemization_concurrency_picker"),
                                ) {
                                    // Shows the stored concurrency as is, even if it is a number
                                    // the dropdown does not list.
                                    Text("${itemization.concurrency}")
                                }
                                DropdownMenu(
                                    expanded = concurrencyOpen,
                                    onDismissRequest = { concurrencyOpen = false },
                                ) {
                                    // Offers every integer from MIN_CONCURRENCY to
                                    // MAX_CONCURRENCY, so any pick is a value WorkerItemization
                                    // accepts.
                                    ItemizationConcurrencySteps.forEach { step ->
                                        DropdownMenuItem(
                                            text = { Text("$step") },
                                            onClick = {
                                                concurrencyOpen = false
                                                onItemizationChange(itemization.copy(concurrency = step))
                                            },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Keep this small for paid APIs.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    ItemizationLabelledRow("Start no faster than") {
                        // The range is 0 to 3,600,000 ms, which is zero up to one hour. Zero is
                        // allowed and means the item starts are not spaced out at all.
                        ItemizationNumberField(
                            testTag = "worker_itemization_pacing_field",
                            value = itemization.minimumStartIntervalMs,
                            suffix = "ms",
                            helper = "Provider pacing between item starts. 0 = no added delay.",
                            range = 0L..3_600_000L,
                            onCommit = { onItemizationChange(itemization.copy(minimumStartIntervalMs = it)) },
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    Text("If an item fails", style = MaterialTheme.typography.labelMedium)
                    // The two options form a radio group only because each compares against the
                    // single onItemFailure value. Selecting one sends a copy that carries that
                    // policy.
                    ItemizationFailureOption(
                        testTag = "worker_itemization_failure_continue",
                        selected = itemization.onItemFailure == ItemFailurePolicy.CONTINUE,
                        title = "Keep going, publish the successful items",
                        subtitle = "The worker finishes with a warning; downstream steps run on what succeeded.",
                        onSelect = { onItemizationChange(itemization.copy(onItemFailure = ItemFailurePolicy.CONTINUE)) },
                    )
                    ItemizationFailureOption(
                        testTag = "worker_itemization_failure_stop",
                        selected = itemization.onItemFailure == ItemFailurePolicy.STOP,
                        title = "Stop everything",
                        subtitle = "Cancels items still running; items not started yet are left un-run.",
                        onSelect = { onItemizationChange(itemization.copy(onItemFailure = ItemFailurePolicy.STOP)) },
                    )

                    Spacer(Modifier.height(10.dp))
                    ItemizationLabelledRow("Max items") {
                        // maxItems is an Int, widened to Long for the shared field and narrowed
                        // back on commit. toInt() cannot overflow because the range tops out at
                        // 10,000.
                        ItemizationNumberField(
                            testTag = "worker_itemization_max_items_field",
                            value = itemization.maxItems.toLong(),
                            suffix = "items",
                            helper = "Blocks the worker before anything runs if the port resolves more.",
                            range = 1L..10_000L,
                            onCommit = { onItemizationChange(itemization.copy(maxItems = it.toInt())) },
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    ItemizationLabelledRow("Stop group after") {
                        // The range is 1 to 86,400 seconds, which is one second up to 24 hours,
                        // for the whole group of items.
                        ItemizationNumberField(
                            testTag = "worker_itemization_overall_timeout_field",
                            value = itemization.overallTimeoutSeconds,
                            suffix = "seconds",
                            helper = "Whole fan-out. Each item still has its own timeout under Execution reliability.",
                            range = 1L..86_400L,
                            onCommit = { onItemizationChange(itemization.copy(overallTimeoutSeconds = it)) },
                        )
                    }

                    // Preview of the per-item output folder layout.
                    Spacer(Modifier.height(12.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFFEEF2FF),
                        border = BorderStroke(1.dp, Color(0xFFC7D2FE)),
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                "Each item runs on its own, with its own folder:",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF4338CA),
                            )
                            // A blank folder name falls back to a placeholder. With
                            // outputFolderName = "" the preview reads
                            // run_N/<worker>/items/0001_<item>/….
                            val folder = outputFolderName.ifBlank { "<worker>" }
                            Text(
                                "run_N/$folder/items/0001_<item>/…",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF4F46E5),
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Fixed-width label followed by the control, which fills the rest of the row. */
@Composable
private fun ItemizationLabelledRow(
    label: String,
    content: @Composable () -> Unit,
) {
    // The 132 dp label width must match the start padding of the port description in
    // WorkerItemizationConfig, or that line will no longer sit under the picker.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.width(132.dp),
        )
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/** One selectable failure-policy option: a radio button with a title and subtitle. */
@Composable
private fun ItemizationFailureOption(
    testTag: String,
    selected: Boolean,
    title: String,
    subtitle: String,
    onSelect: () -> Unit,
) {
    // Both the row click and the radio button call onSelect, so clicking the text also selects.
    // Clicking an option that is already selected still sends a change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            modifier = Modifier.testTag(testTag),
        )
        Column {
            Text(title, style = MaterialTheme.typography.bodySmall)
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Numeric config for itemization: commits only a parsed, in-range value.
 */
@Composable
private fun ItemizationNumberField(
    testTag: String,
    value: Long,
    suffix: String,
    helper: String,
    range: LongRange,
    onCommit: (Long) -> Unit,
) {
    // Keyed on value, so the draft text is replaced with value.toString() whenever the caller
    // passes a different number, for example after a commit or an outside change. While the value
    // stays the same, invalid drafts are kept as typed.
    var text by remember(value) { mutableStateOf(value.toString()) }
    val parsed = text.trim().toLongOrNull()
    val inRange = parsed != null && parsed in range
    // A blank field is a draft in progress, not an error to shout about —
    // but an out-of-range number is never committed, so flag it.
    val showError = !inRange && (parsed != null || text.isNotBlank())

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { next ->
                    text = next
                    val candidate = next.trim().toLongOrNull()
                    if (candidate != null && candidate in range) onCommit(candidate)
                },
                modifier = Modifier
                    .width(140.dp)
                    .testTag(testTag),
                isError = showError,
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            Text(suffix, style = MaterialTheme.typography.labelMedium)
        }
        // The range message replaces the helper only for numbers that parse but fall outside the
        // range. For example, 20000 for max items shows "Must be between 1 and 10000." in the
        // error colour.
        Text(
            text = if (parsed != null && parsed !in range) {
                "Must be between ${range.first} and ${range.last}."
            } else {
                helper
            },
            style = MaterialTheme.typography.labelSmall,
            color = if (parsed != null && parsed !in range) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

/** One-line summary of an itemization config for the collapsed header. */
fun describeItemization(
    itemization: WorkerItemization,
    portName: String?,
): String {
    // Batch mode returns early, so the port and every tuning value are left out of the summary
    // even though they are still stored.
    if (!itemization.isPerItem) {
        return "Off · runs once with all inputs"
    }
    // Prefers the resolved label, then the raw stored id, and only then a placeholder. A stale id
    // that matches no eligible port is therefore still shown as its raw id.
    val port = portName ?: itemization.iteratedInputPortId ?: "no port chosen"
    // An expression when with no else branch, so it must cover every ItemFailurePolicy value for
    // this to compile.
    val failure = when (itemization.onItemFailure) {
        ItemFailurePolicy.CONTINUE -> "keep going on failure"
        ItemFailurePolicy.STOP -> "stop on first failure"
    }
    // Pacing appears only when it is positive, so a zero interval adds nothing to the summary.
    val pacing = if (itemization.minimumStartIntervalMs > 0) {
        " · ${itemization.minimumStartIntervalMs} ms apart"
    } else {
        ""
    }
    // Example: port "Images", concurrency 2, 500 ms pacing and CONTINUE give "Per item over Images
    // · 2 at a time · 500 ms apart · keep going on failure".
    return "Per item over $port · ${itemization.concurrency} at a time$pacing · $failure"
}

/** Concurrency choices of the picker: every value that WorkerItemization accepts. */
private val ItemizationConcurrencySteps: List<Int> =
    (WorkerItemization.MIN_CONCURRENCY..WorkerItemization.MAX_CONCURRENCY).toList()

/** One entry of the iterated-port picker: the port's details, checked when it is the picked one. */
@Composable
private fun InputPortMenuRow(option: InputPortOption, selected: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 20 dp slot is kept even when nothing is checked, so every entry's details start
        // at the same x position.
        Box(Modifier.size(20.dp)) {
            if (selected) Icon(Icons.Default.Check, contentDescription = "selected", modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(4.dp))
        // Called here with no scope argument, unlike the picker label, which receives the button's
        // RowScope.
        InputPortDetails(option).Content()
    }
}
