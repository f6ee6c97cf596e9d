/*
 * Renders the builder screen's log viewer. At the top is a toolbar with a title, a context label,
 * copy and clear buttons, and tag filter chips. Below it is either an empty-state message or a
 * scrollable, selectable monospace list of entries. LogsPanel owns the vertical scroll state,
 * hands it to StickToBottom, delegates the toolbar to LogsToolbar and delegates each entry to
 * LogEntryRow. The panel shows the logs and tags exactly as given; filtering, clearing and copying
 * happen only through the caller's callbacks. abbreviateSha256 shortens digest-bearing tags in
 * both the chips and the rows.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.ui.navigation.StickToBottom
import com.quameren.desktop.ui.navigation.TooltipComponents.delayedTooltip as tooltip
import com.quameren.desktop.ui.navigation.TooltipComponents.tooltipIconButton
import com.quameren.desktop.ui.theme.themeColor
import org.koin.compose.koinInject

/**
 * Renders the live logs panel of the builder screen.
 *
 * Features:
 * - Color-coded type badges for non-INFO entries
 * - Progress counters when present
 * - Tag/worker filters with color indicators
 * - "Copy All" and "Clear Logs" actions with tooltips
 * - Auto-scroll to bottom with SelectionContainer for text selection
 */
@Composable
fun LogsPanel(
    logs: List<UiLogEntry>,
    availableTags: Set<String>,
    activeFilters: Set<String>,
    contextLabel: String = "Live workflow logs",
    canClearLogs: Boolean = true,
    getTagColor: (String) -> Color,
    onToggleFilter: (String) -> Unit,
    onClearLogs: () -> Unit,
    onCopyAllLogs: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Created at the top level rather than inside the non-empty branch, so the same remembered
    // state persists while the panel switches between the empty and populated views.
    val scroll = rememberScrollState()
    val analytics: AnalyticsTracker = koinInject()

    // Receives the same scroll state that the entry column attaches through verticalScroll, so it
    // acts on the list of log entries.
    StickToBottom(scroll)

    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f))
    ) {
        // ── Toolbar: Filters & Actions ──
        LogsToolbar(
            availableTags = availableTags,
            activeFilters = activeFilters,
            contextLabel = contextLabel,
            canClearLogs = canClearLogs,
            getTagColor = getTagColor,
            onToggleFilter = onToggleFilter,
            onClearLogs = onClearLogs,
            onCopyAllLogs = onCopyAllLogs
        )

        HorizontalDivider()

        // ── Logs Content ──
        if (logs.isEmpty()) {
            // Keyed on Unit, this runs once each time the empty branch enters composition, not on
            // every recomposition. It is cancelled when logs arrive and fires again if the list
            // becomes empty later, so each transition into the empty state is tracked once.
            LaunchedEffect(Unit) {
                analytics.track(
                    AnalyticsEvent.EMPTY_STATE_VIEWED,
                    mapOf(
                        AnalyticsKey.EMPTY_STATE_ID to "builder_logs_empty",
                        AnalyticsKey.SCREEN to "builder"
                    )
                )
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No logs yet",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // Wraps the whole column rather than each row, so one text selection can span several
            // entries.
            SelectionContainer {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // Every entry is composed in a plain scrolling Column rather than a lazy list,
                    // so all rows are composed and measured however many logs there are.
                    for (entry in logs) {
                        LogEntryRow(entry = entry, getTagColor = getTagColor)
                    }
                }
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════════════════
// Sub-components
// ════════════════════════════════════════════════════════════════════════════════

@Composable
private fun LogsToolbar(
    availableTags: Set<String>,
    activeFilters: Set<String>,
    contextLabel: String,
    canClearLogs: Boolean,
    getTagColor: (String) -> Color,
    onToggleFilter: (String) -> Unit,
    onClearLogs: () -> Unit,
    onCopyAllLogs: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.FilterList,
                    contentDescription = "Filters",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(4.dp))
                Column {
                    Text(
                        "Logs",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        contextLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Not gated on logs being empty; whatever gets copied is decided by the caller's
                // callback.
                tooltipIconButton(
                    onClick = onCopyAllLogs,
                    tooltip = "Copy all logs to clipboard",
                    modifier = Modifier.size(28.dp),
                    icon = { Icon(Icons.Default.ContentCopy, contentDescription = null) }
                )
                // The same canClearLogs flag drives both the enabled state and the tooltip text,
                // so a disabled button always shows the explanation.
                tooltipIconButton(
                    onClick = onClearLogs,
                    tooltip = if (canClearLogs) "Clear all live log entries" else "Historical logs cannot be cleared",
                    modifier = Modifier.size(28.dp),
                    enabled = canClearLogs,
                    icon = { Icon(Icons.Default.Delete, contentDescription = null) }
                )
            }
        }

        // With no tags, the spacer and chip row are omitted entirely, leaving only the header row.
        if (availableTags.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            // Has its own remembered horizontal scroll state, independent of the log list's
            // vertical scroll, so a long set of tags scrolls sideways.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (tag in availableTags) {
                    // An empty activeFilters set counts as "all shown" for label coloring only,
                    // while the chip's selected flag uses strict membership. With no filters, tag
                    // "a" gets a colored label on a plain surface with a half-alpha border. With
                    // activeFilters = {"b"}, tag "a" falls back to onSurfaceVariant.
                    val isSelected = tag in activeFilters || activeFilters.isEmpty()
                    val chipColor = getTagColor(tag)
                    tooltip(text = "Toggle log filter: $tag") {
                        // Once selected, the chip uses the tag color at 20% alpha for its
                        // container, the full tag color for its border and the full color for its
                        // label.
                        FilterChip(
                            selected = tag in activeFilters,
                            onClick = { onToggleFilter(tag) },
                            label = {
                                Text(abbreviateSha256(tag))
                            },
                            modifier = Modifier.height(24.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                labelColor = if (isSelected) chipColor else MaterialTheme.colorScheme.onSurfaceVariant,
                                selectedContainerColor = chipColor.copy(alpha = 0.2f),
                                selectedLabelColor = chipColor
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = tag in activeFilters,
                                borderColor = chipColor.copy(alpha = 0.5f),
                                selectedBorderColor = chipColor
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds one annotated, monospace line per entry in a fixed order: dimmed timestamp, optional
 * indentation, bold tags, a type badge for non-INFO entries, the message, then either a progress
 * counter or a file path.
 */
@Composable
private fun LogEntryRow(
    entry: UiLogEntry,
    getTagColor: (String) -> Color
) {
    val onVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = onVariant.copy(alpha = 0.7f))) {
            append("[${entry.formatTimestamp()}] ")
        }
        // Appended only when non-empty, so entries without indentation do not gain a stray space
        // after the timestamp.
        if (entry.indentation().isNotEmpty()) {
            withStyle(SpanStyle(color = onVariant.copy(alpha = 0.5f))) {
                append("${entry.indentation()} ")
            }
        }
        for (tag in entry.tags) {
            // A non-null workerColor overrides the per-tag color, so every tag on that entry
            // shares one color. Otherwise each tag is colored by getTagColor individually.
            val color = entry.workerColor ?: getTagColor(tag)
            withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
                append("[${abbreviateSha256(tag)}] ")
            }
        }
        // Compared by the enum constant's name, so only the type named INFO omits its badge; every
        // other type shows its label in its themed color.
        if (entry.type.name != "INFO") {
            withStyle(SpanStyle(color = themeColor(entry.type.color), fontWeight = FontWeight.Bold)) {
                append("[${entry.type.label}] ")
            }
        }
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
            append(entry.message)
        }
        // The pair is destructured into done and total. For example, a progress of (3, 10) appends
        // " (3/10)" in tinted primary color.
        val progress = entry.getProgress()
        if (progress != null) {
            val (done, total) = progress
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f))) {
                append(" ($done/$total)")
            }
        }
        // Shows the file path only when there is no progress, so the two suffixes are mutually
        // exclusive. getProgress is called again here instead of reusing progress.
        if (entry.getFilePath() != null && entry.getProgress() == null) {
            withStyle(SpanStyle(color = onVariant.copy(alpha = 0.6f))) {
                append(" [${entry.getFilePath()}]")
            }
        }
    }

    // The monospace font keeps equal-length prefixes such as timestamps aligned across rows, and
    // the 1 dp vertical padding keeps rows dense.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace
    )
}

/** Shortens the digest after "sha256:" to its first 8 characters followed by an ellipsis. */
fun abbreviateSha256(value: String): String {
    // Only the first occurrence of this marker is considered.
    val marker = "sha256:"
    val start = value.indexOf(marker)
    // Values without the marker, such as plain worker tags, are returned unchanged.
    if (start < 0) return value
    val hash = value.substring(start + marker.length)
    // A digest of eight characters or fewer is returned whole, marker included, since truncating
    // would save nothing.
    if (hash.length <= 8) return value
    // The marker itself is dropped, and everything after it, including any trailing text, counts
    // as the digest. For example, "worker@sha256:abcdef0123456789" becomes "worker@abcdef01…".
    return value.substring(0, start) + hash.take(8) + "…"
}
