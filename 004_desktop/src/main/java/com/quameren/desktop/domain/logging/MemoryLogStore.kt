/*
 * Holds each workflow's log state in one map, keyed by workflow id, inside a MutableStateFlow so
 * that collectors of states see every change. Every write goes through update and builds a new map
 * with the changed workflow's state copied. Read methods take the current value as a snapshot.
 * Whenever the log list changes, availableTags is rebuilt from it. getTagEntries then narrows the
 * logs using the activeTagFilters that addTag and setTagFilters set.
 */
package com.quameren.desktop.domain.logging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemoryLogStore : LogStore {
    /**
     * A getter rather than a stored value, so it reads entries on access, after construction has
     * set it below.
     */
    override val states: StateFlow<Map<String, WorkflowLogsState>>
        get() = entries

    private val entriesState = MutableStateFlow<Map<String, WorkflowLogsState>>(emptyMap())
    private val entries = entriesState.asStateFlow()

    override fun append(entry: UiLogEntry) {
        // update can rerun this lambda when another thread changed the value first, so it only
        // builds new values and has no side effects.
        entriesState.update { current ->

            val oldState = current[entry.workflowId] ?: WorkflowLogsState()
            val updatedList = oldState.logs + entry
            // Rebuilt from the whole list, so entries tagged [a] and [a, b] give {a, b}.
            val updatedTags = updatedList.flatMap { it.tags }.toSet()
            val updatedState = oldState.copy(
                logs = updatedList,
                availableTags = updatedTags
            )
            current + (entry.workflowId to updatedState)
        }
    }

    /**
     * Empties the logs, tags and filters but keeps the workflow key. An unknown workflow leaves
     * the map unchanged.
     */
    override fun clearTag(workflowId: String) {
        entriesState.update { current ->
            val oldState = current[workflowId] ?: return@update current
            val updatedState = oldState.copy(
                logs = emptyList(),
                availableTags = emptySet(),
                activeTagFilters = emptySet()
            )
            current + (workflowId to updatedState)
        }
    }

    /**
     * Drops only the entries of the given project, so entries with a null projectId stay. Active
     * filters are kept even when their tags are no longer available.
     */
    override fun clearTagFilter(workflowId: String, projectId: String) {
        entriesState.update { current ->
            val oldState = current[workflowId] ?: return@update current
            val updatedList = oldState.logs.filter { it.projectId != projectId }
            val updatedTags = updatedList.flatMap { it.tags }.toSet()

            val updatedState = oldState.copy(
                logs = updatedList,
                availableTags = updatedTags
            )
            current + (workflowId to updatedState)
        }
    }

    override fun getEntries(workflowId: String): List<UiLogEntry> {
        // An unknown workflow gives an empty list rather than null.
        return entriesState.value[workflowId]?.logs ?: emptyList()

    }

    /**
     * Entries with a null projectId never match.
     */
    override fun getEntriesFiltered(workflowId: String, projectId: String): List<UiLogEntry> {
        val sourceEntries = getEntries(workflowId)
        return sourceEntries.filter { it.projectId == projectId }
    }

    override fun getTagEntries(workflowId: String): List<UiLogEntry> {
        val state = entriesState.value[workflowId] ?: return emptyList()
        val tagFilters = state.activeTagFilters

        // With no active filters, all logs are returned unfiltered.
        if (tagFilters.isEmpty()) {
            return state.logs
        }

        return state.logs.filter { entry ->
            ItemMatcher.matchesGroups(entry.tags, tagFilters)
        }

    }


    /**
     * Toggles the tag: a present tag is removed and an absent one is added. An unknown workflow is
     * ignored.
     */
    override fun addTag(workflowId: String, tag: String) {
        entriesState.update { current ->
            val oldState = current[workflowId] ?: return@update current

            val newFilters = if (tag in oldState.activeTagFilters) {
                oldState.activeTagFilters - tag
            } else {
                oldState.activeTagFilters + tag
            }

            val newState = oldState.copy(
                activeTagFilters = newFilters
            )
            current + (workflowId to newState)
        }
    }

    /**
     * Unlike addTag, this creates a state for an unknown workflow and replaces the whole filter
     * set.
     */
    override fun setTagFilters(workflowId: String, filters: Set<String>) {
        entriesState.update { current ->
            val oldState = current[workflowId] ?: WorkflowLogsState()
            val newState = oldState.copy(
                activeTagFilters = filters
            )
            current + (workflowId to newState)
        }
    }
}
