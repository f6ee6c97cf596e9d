/*
 * Keeps log entries per workflow id in one immutable map held by a MutableStateFlow, so collectors
 * of entries see each change as a new snapshot. Every mutation goes through update, which builds a
 * new map from the current one, while the query methods read the latest value directly. Each
 * LogBucket holds the logs, the tags found in them and the tags selected for filtering, and
 * entriesMatchingTags combines the last two.
 */
package com.quameren.desktop.domain.logging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LogStore : LogRepository {
    private val _entries = MutableStateFlow<Map<String, LogBucket>>(emptyMap())
    override val entries: StateFlow<Map<String, LogBucket>> = _entries.asStateFlow()

    override fun append(entry: UiLogEntry) {
        // update may run this lambda again if another writer changes the map first, so the lambda
        // only computes a new value and has no side effects.
        _entries.update { current ->
            val bucket = current[entry.workflowId] ?: LogBucket()
            val updatedLogs = bucket.logs + entry

            // availableTags is rebuilt from every stored log on each append, so this work grows
            // with the size of the bucket.
            val updatedBucket =
                bucket.copy(
                    logs = updatedLogs,
                    availableTags = updatedLogs.flatMap { it.tags }.toSet(),
                )

            current + (entry.workflowId to updatedBucket)
        }
    }

    override fun clear(workflowId: String) {
        // An unknown workflow id leaves the map untouched. A known id keeps its bucket but loses
        // its logs, available tags and tag selection.
        _entries.update { current ->
            current[workflowId]?.let { bucket ->
                current + (
                    workflowId to
                        bucket.copy(
                            logs = emptyList(),
                            availableTags = emptySet(),
                            selectedTags = emptySet(),
                        )
                )
            } ?: current
        }
    }

    override fun removeEntry(
        workflowId: String,
        projectId: String,
    ) {
        _entries.update { current ->
            val bucket = current[workflowId] ?: return@update current

            val filtered = bucket.logs.filterNot { it.projectId == projectId }

            // selectedTags is left unchanged, so a selected tag may no longer appear in
            // availableTags after the removal.
            val updated =
                bucket.copy(
                    logs = filtered,
                    availableTags = filtered.flatMap { it.tags }.toSet(),
                )

            current + (workflowId to updated)
        }
    }

    override fun entriesFor(workflowId: String): List<UiLogEntry> = _entries.value[workflowId]?.logs ?: emptyList()

    override fun entriesOfKind(
        workflowId: String,
        groupName: String,
    ): List<UiLogEntry> = entriesFor(workflowId).filter { it.projectId == groupName }

    override fun entriesMatchingTags(workflowId: String): List<UiLogEntry> {
        val bucket = _entries.value[workflowId] ?: return emptyList()
        // An empty selection means no filter, and every log is returned.
        return if (bucket.selectedTags.isEmpty()) {
            bucket.logs
        } else {
            bucket.logs.filter { ItemMatcher.matchesGroups(it.tags, bucket.selectedTags) }
        }
    }

    override fun setTags(
        workflowId: String,
        tags: Set<String>,
    ) {
        // Unlike toggleTag, this creates a bucket for an unknown id, so a selection can be set
        // before any log arrives.
        _entries.update { current ->
            val bucket = current[workflowId] ?: LogBucket()
            current + (workflowId to bucket.copy(selectedTags = tags))
        }
    }

    override fun toggleTag(
        workflowId: String,
        tag: String,
    ) {
        _entries.update { current ->
            val bucket = current[workflowId] ?: return@update current

            val updated =
                if (tag in bucket.selectedTags) {
                    bucket.selectedTags - tag
                } else {
                    bucket.selectedTags + tag
                }

            current + (workflowId to bucket.copy(selectedTags = updated))
        }
    }
}
