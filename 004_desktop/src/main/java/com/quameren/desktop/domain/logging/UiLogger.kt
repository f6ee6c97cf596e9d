/*
 * Builds a UiLogEntry from this logger's scope (workflow, depth, tags, color, project and run
 * request) and hands it to the injected LogStore and to PersistedUiLogStore. Each level method
 * fixes a LogLevel, and progress and error add their own metadata first. The scoping methods
 * return a new UiLogger with one field changed, so the logger they came from is never altered.
 */
package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

/**
 * UI activity log carrying structured metadata for filtering, tagging and coloring.
 */
class UiLogger(
    private val workflowId: String,
    private val depth: Int,
    private val tags: List<String>,
    private val store: LogStore,
    private val workerColor: Color? = null,
    private val projectId: String? = null,
    private val runRequestId: String? = null,
) : Logger {

    /**
     * Log an informational entry for the current scope.
     */
    override fun info(tag: String, metadata: Map<String, Any>) {
        log(tag, LogLevel.INFO, metadata)
    }

    /**
     * Log a success entry for the current scope.
     */
    override fun debug(tag: String, metadata: Map<String, Any>) {
        // Records the entry as SUCCESS; no separate debug level is used.
        log(tag, LogLevel.SUCCESS, metadata)
    }

    /**
     * Log a progress entry that visualizes how far we are through a range.
     */
    override fun progress(tag: String, current: Int, total: Int, metadata: Map<String, Any>) {
        // Works on a copy, so the caller's map is untouched, and these keys overwrite any the
        // caller passed. current and total are read back by UiLogEntry.getProgress.
        val enrichedMetadata = metadata.toMutableMap().apply {
            put("current", current)
            put("total", total)
            // Integer percent: 3 of 8 gives 300 / 8 = 37. A total of 0 or less divides by 1
            // instead of failing.
            put("progress", (current * 100) / total.coerceAtLeast(1))
        }
        log(tag, LogLevel.PROGRESS, enrichedMetadata)
    }

    /**
     * Log an exception as an error entry, preserving the exception metadata.
     */
    override fun error(tag: String, throwable: Throwable?, metadata: Map<String, Any>) {
        val enrichedMetadata = metadata.toMutableMap().apply {
            // A null throwable leaves the metadata as given. A null message is stored as an empty
            // string.
            throwable?.let {
                put("exception", it::class.java.simpleName)
                put("exceptionMessage", it.message ?: "")
            }
        }
        log(tag, LogLevel.ERROR, enrichedMetadata)
    }

    /**
     * Log a warning entry for the current scope.
     */
    override fun warn(tag: String, metadata: Map<String, Any>) {
        log(tag, LogLevel.WARNING, metadata)
    }

    /**
     * Append additional tags to the current scope.
     */
    override fun withTags(vararg tags: String): Logger {
        // Tags are appended in order and duplicates are kept. Depth stays the same.
        return UiLogger(
            workflowId = workflowId,
            depth = depth,
            tags = this.tags + tags.toList(),
            store = store,
            workerColor = workerColor,
            projectId = projectId,
            runRequestId = runRequestId,
        )
    }

    /**
     * Passing null clears the color for entries from the new logger.
     */
    override fun withWorkerColor(color: Color?): Logger {
        return UiLogger(
            workflowId = workflowId,
            depth = depth,
            tags = tags,
            store = store,
            workerColor = color,
            projectId = projectId,
            runRequestId = runRequestId,
        )
    }

    override fun withRunRequest(runRequestId: String): Logger {
        return UiLogger(
            workflowId = workflowId,
            depth = depth,
            tags = tags,
            store = store,
            workerColor = workerColor,
            projectId = projectId,
            runRequestId = runRequestId,
        )
    }

    override fun withProject(projectId: String): Logger {
        return UiLogger(
            workflowId = workflowId,
            depth = depth,
            tags = tags,
            store = store,
            workerColor = workerColor,
            projectId = projectId,
            runRequestId = runRequestId,
        )
    }

    private fun log(tag: String, level: LogLevel, metadata: Map<String, Any>) {
        // Always passes this scope's tags.
        logTagged(tag = tag, level = level, tags = tags, metadata = metadata)
    }

    private fun logTagged(
        tag: String,
        level: LogLevel,
        tags: List<String>,
        metadata: Map<String, Any>,
    ) {

        // id and timestamp come from UiLogEntry's defaults: a shared counter and the current time.
        val entry = UiLogEntry(
            workflowId = workflowId,
            projectId = projectId,
            runRequestId = runRequestId,
            depth = depth,
            tags = tags,
            message = tag,
            type = level,
            metadata = metadata,
            workerColor = workerColor,
        )
        // Written to the in-memory store first. If append throws, the persisted store is not
        // called.
        store.append(entry)
        PersistedUiLogStore.appendEntry(entry)
    }
}
