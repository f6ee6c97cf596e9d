/*
 * Builds the fan-out forecast shown before a prepared run starts. Each FanOutItem gets a sentence
 * from describeRule, followed by its detail lines. An acknowledgement row appears only when
 * hasUnknownRunCount finds an item whose run count is unknown, and its sentence comes from
 * describeStartingInvocations. The caller owns the acknowledged flag: it passes the flag in and
 * receives changes through onAcknowledgedChange. All counts are formatted by formatCount.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutItem
import com.quameren.desktop.domain.usecases.builder.itemization.ItemKnowledge
import java.util.Locale

/** Describes how often a fan-out worker runs, over which source, and at what pace and limit. */
fun describeRule(item: FanOutItem): String {
    // Pacing text is added only for a positive gap, so a gap of 250 gives ", 250 ms apart" and a
    // gap of zero or less adds nothing.
    val pacing = if (item.gapMs > 0) ", ${item.gapMs} ms apart" else ""
    return when (item.knowledge) {
        ItemKnowledge.KNOWN -> {
            // A missing knownCount is shown as 0.
            val times = formatCount(item.knownCount ?: 0)
            // With knownCount 1200 and atLeast true, this reads "at least 1,200 times".
            val mode = if (item.atLeast) "at least $times" else times
            "'${item.workerName}' runs $mode times — once per item on '${item.sourceWorker}', " +
                "${item.concurrency} at a time$pacing (limit ${formatCount(item.limit)})."
        }
        // This branch shows no count, only the limit that caps it.
        ItemKnowledge.UNKNOWN_UNTIL_RUN -> "'${item.workerName}' runs once per item on '${item.sourceWorker}' — " +
            "the count comes from an upstream worker and is capped at ${formatCount(item.limit)} " +
            "(${item.concurrency} at a time$pacing)."
    }
}

/** Sums the known run counts of all items into the acknowledgement sentence. */
fun describeStartingInvocations(items: List<FanOutItem>): String {
    // Only known counts add to the sum, so counts of 3 and null give 3.
    val starting = items.sumOf { it.knownCount ?: 0 }
    // One atLeast item is enough to make the whole total read "at least".
    val atLeast = items.any { it.atLeast }
    val times = formatCount(starting)
    return "I understand this starts ${if (atLeast) "at least $times" else times} worker invocations."
}

/**
 * Decides whether the section shows the acknowledgement row.
 */
fun hasUnknownRunCount(items: List<FanOutItem>): Boolean = items.any { it.runCountUnknown }

/**
 * Locale.US keeps comma grouping whatever the default locale is, so 12345 becomes "12,345".
 */
private fun formatCount(value: Int): String = String.format(Locale.US, "%,d", value)

@Composable
fun PreparedRunFanOutSection(
    forecasts: List<FanOutItem>,
    acknowledged: Boolean,
    onAcknowledgedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing, including the acknowledgement prompt.
    if (forecasts.isEmpty()) return
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("prepared_run_fan_out"),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            forecasts.forEach { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("prepared_run_fan_out_worker_${item.id}"),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The rule sentence comes first, then the item's extra detail lines in a muted
                    // color.
                    Text(text = describeRule(item), style = MaterialTheme.typography.bodySmall)
                    item.details.forEach { detail ->
                        Text(
                            text = detail,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // When no item has an unknown run count, the row is not shown and the acknowledged
            // flag is not displayed.
            if (hasUnknownRunCount(forecasts)) {
                // The whole row is toggleable, so clicking the sentence flips the flag as well.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = acknowledged,
                            role = Role.Checkbox,
                            onValueChange = onAcknowledgedChange,
                        )
                        .testTag("prepared_run_fan_out_acknowledgement"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A null onCheckedChange leaves click handling to the row's toggleable, so
                    // each click is reported once.
                    Checkbox(checked = acknowledged, onCheckedChange = null)
                    Text(text = describeStartingInvocations(forecasts), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
