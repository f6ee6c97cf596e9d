package com.quameren.desktop.domain.logging

/**
 * State for a single workflow's logs and filters.
 *
 * @property logs All log entries for this workflow
 * @property availableTags All unique tags that appear in logs for this workflow
 * @property activeTagFilters Currently selected tags for display filtering
 */
data class WorkflowLogsState(
    val logs: List<UiLogEntry> = emptyList(),
    val availableTags: Set<String> = emptySet(),
    val activeTagFilters: Set<String> = emptySet(),
)
