/*
 * Implements LogStore by passing log loads, clears, renames and deletions straight to
 * LogRepository, and by giving each log tag a color. A tag whose worker is registered in
 * WorkerTypeRegistry takes that worker's color. Any other tag takes a WorkerColors palette color
 * per run, remembered in an in-memory cache that clearLogs resets.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.logging.LogBucket
import com.quameren.desktop.domain.logging.LogRepository
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class LogStateHolder(
    private val scope: CoroutineScope,
    private val logRepository: LogRepository,
    private val workerRegistry: WorkerTypeRegistry
) : LogStore {
    /**
     * The flow is obtained once at construction, and observeLogs returns that same instance on
     * every call.
     */
    private val logState = logRepository.observeLogs()

    override fun observeLogs(): StateFlow<Map<String, LogBucket>> = logState

    private val colorCache = mutableMapOf<String, MutableMap<String, Color>>()

    override fun clearLogs(runId: String, logTag: String?) {
        // The whole run's color cache is emptied even when only one tag is cleared, so palette
        // assignment for that run starts over.
        colorCache[runId]?.clear()
        if (logTag == null) {
            logRepository.clear(runId)
        } else {
            logRepository.clear(runId, logTag)
        }
    }

    override fun renameRun(oldRunId: String, newRunId: String) {
        logRepository.renameRun(oldRunId, newRunId)
    }

    override fun deleteRuns(runId: String, prefixes: Set<String>) {
        logRepository.deleteRuns(runId, prefixes)
    }

    /**
     * Returns a packed color value as a Long, and a registered worker's color wins over the
     * palette.
     */
    override fun countLogs(runId: String, logTag: String): Long {
        val registered = workerRegistry.list().firstOrNull { it.logTag == logTag }
        if (registered != null) {
            return registered.color.value.toLong()
        }
        // Tags without a registered worker get palette colors in order of first appearance per run.
        val tagColors = colorCache.getOrPut(runId) { mutableMapOf() }
        return tagColors.getOrPut(logTag) {
            // The index is the count of tags already cached for the run, taken before this insert.
            // The first new tag gets colors[0], the second colors[1], and once every palette color
            // is used the assignment wraps back to colors[0].
            WorkerColors.colors[tagColors.size % WorkerColors.colors.size]
        }.value.toLong()
    }

    override fun loadLogs(runId: String): List<UiLogEntry> {
        return logRepository.loadLogs(runId)
    }
}
