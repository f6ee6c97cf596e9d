/*
 * Implements LogRepository by passing workflow-scoped calls through to LogStore and exposing its
 * state flow unchanged. Alongside, it keeps a per-workflow map from worker type id to an assigned
 * palette color, which clearLogs resets.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.WorkflowLogsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Bridge model adapting [LogStore] to the Compose stateless logic needed by the log panel. */
internal class LogPanelModel(
    private val scope: CoroutineScope,
    private val logStore: LogStore,
    private val workerSource: WorkerTypeRegistry,
) : LogRepository {
    override fun logsFlow(): StateFlow<Map<String, WorkflowLogsState>> = logStore.states

    /**
     * Keyed by workflow id, then by worker type id; entries persist until clearLogs runs for that
     * workflow.
     */
    private val groupColors = mutableMapOf<String, MutableMap<String, Color>>()

    override fun clearLogs(workflowId: String, tag: String?) {
        // Runs for either clear mode, so palette assignment restarts from the first color.
        groupColors[workflowId]?.clear()
        if (tag == null) {
            logStore.clearTag(workflowId)
        } else {
            logStore.clearTagFilter(workflowId, tag)
        }
    }

    override fun setActiveRun(workflowId: String, runRequestId: String) {
        logStore.addTag(workflowId, runRequestId)
    }

    override fun setTagFilter(workflowId: String, tags: Set<String>) {
        logStore.setTagFilters(workflowId, tags)
    }

    // Uses the worker type's registered color, otherwise assigns a palette color per workflow.
    override fun countEntries(workflowId: String, workerTypeId: String): Long {
        // Matched on logTag equal to workerTypeId; a registry color is returned directly and never
        // stored in groupColors.
        val typeColor = workerSource.list().firstOrNull { it.logTag == workerTypeId }?.color?.value?.toLong()
        if (typeColor != null) return typeColor
        val colors = groupColors.getOrPut(workflowId) { mutableMapOf() }
        return colors.getOrPut(workerTypeId) {
            val palette = logTagColors()
            // The index is the number of colors already assigned in this workflow, so a third new
            // type gets palette[2], wrapping by modulo.
            palette[colors.size % palette.size]
        }.value.toLong()
    }

    override fun loadEntries(workflowId: String): List<UiLogEntry> {
        return logStore.getTagEntries(workflowId)
    }
}
