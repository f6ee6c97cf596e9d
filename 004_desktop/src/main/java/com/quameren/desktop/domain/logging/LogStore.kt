package com.quameren.desktop.domain.logging

import kotlinx.coroutines.flow.StateFlow

/**
 * Abstract interface for log storage backends.
 */
interface LogStore {
    /**
     * Observable stream of workflow-level state (logs, tags, filters).
     */
    val states: StateFlow<Map<String, WorkflowLogsState>>

    /**
     * Append a log entry to storage.
     *
     * @param entry The log entry to store
     */
    fun append(entry: UiLogEntry)

    /**
     * Clear all logs associated with a specific key.
     *
     * @param key The key to clear logs for
     */
    fun clearTag(key: String)

    /**
     * Clear all logs associated with a specific key and tag.
     *
     * The default implementation ignores the tag and clears all logs for the key.
     *
     * @param key The key to clear logs for
     * @param tag The tag to filter by
     */
    fun clearTagFilter(key: String, tag: String) {
        // Default: just clear the workflow (subclasses should override for filtering)
        clearTag(key)
    }

    /**
     * Retrieve all logs associated with a specific workflow.
     *
     * @param workflowId The workflow ID
     * @return List of log entries for the given workflow
     */
    fun getEntries(workflowId: String): List<UiLogEntry>

    /**
     * Retrieve filtered logs for a workflow and tag combination.
     *
     * Default implementation filters via getEntries(). Implementations can
     * override for better performance.
     *
     * @param workflowId The workflow ID
     * @param tag The tag to filter by (must match exact tag)
     * @return List of log entries matching the tag
     */
    fun getEntriesFiltered(workflowId: String, tag: String): List<UiLogEntry> {
        // Default: filter all entries in memory
        return getEntries(workflowId).filter { it.projectId == tag }
    }

    /**
     * Unlike getEntriesFiltered and clearTagFilter, this has no default body, so every LogStore
     * must implement it.
     */
    fun getTagEntries(workflowId: String): List<UiLogEntry>

    /**
     * Add a tag for a workflow.
     *
     * @param key The workflow ID
     * @param tag The tag to add
     */
    fun addTag(key: String, tag: String)

    /**
     * Set the active tag filters for a workflow.
     *
     * @param workflowId The workflow ID
     * @param tags The set of tags to filter by
     */
    fun setTagFilters(workflowId: String, tags: Set<String>)
}
