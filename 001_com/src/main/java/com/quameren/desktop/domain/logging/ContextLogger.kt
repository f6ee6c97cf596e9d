/*
 * Builds log entries from a fixed, immutable context and sends each one to the injected
 * LogRepository and then to LogDispatcher. The with* methods return a new ContextLogger with one
 * field replaced, or with tags extended, so a derived logger never changes its parent. Every
 * public log call goes through log and logWith, which map the context fields onto a UiLogEntry.
 */
package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

class ContextLogger(
    private val tag: String,
    private val priority: Int,
    private val tags: List<String>,
    private val sink: LogRepository,
    private val color: Color? = null,
    private val scopeName: String? = null,
    private val groupName: String? = null,
    private val details: String? = null,
) : Logger {
    override fun info(
        message: String,
        metadata: Map<String, Any?>,
    ) = log(message, LogSeverity.INFO, metadata)

    /**
     * Debug messages are recorded with SUCCESS severity; there is no separate debug level.
     */
    override fun debug(
        message: String,
        metadata: Map<String, Any?>,
    ) = log(message, LogSeverity.SUCCESS, metadata)

    override fun warn(
        message: String,
        metadata: Map<String, Any?>,
    ) = log(message, LogSeverity.WARNING, metadata)

    override fun error(
        message: String,
        throwable: Throwable?,
        metadata: Map<String, Any?>,
    ) {
        val meta = metadata.toMutableMap()
        // Exception details are merged after the caller's metadata, so a key from
        // ExceptionDetails.describe replaces a caller key with the same name.
        throwable?.let { meta.putAll(ExceptionDetails.describe(it)) }
        log(message, LogSeverity.ERROR, meta)
    }

    override fun progress(
        message: String,
        current: Int,
        total: Int,
        metadata: Map<String, Any?>,
    ) {
        val meta = metadata.toMutableMap()
        // The raw counts are stored next to the percentage. Integer division truncates: current 1
        // of total 3 stores 33, and total 0 with current 3 stores 300.
        meta["current"] = current
        meta["total"] = total
        // Percentage; total is clamped to 1 to avoid division by zero
        meta["progress"] = (current * 100 / total.coerceAtLeast(1))
        log(message, LogSeverity.PROGRESS, meta)
    }

    /**
     * The argument goes into scopeName, which logWith writes as workerId; tags, color, groupName
     * and details carry over unchanged.
     */
    override fun withWorkflow(workflowName: String): Logger =
        ContextLogger(tag, priority, tags, sink, color, workflowName, groupName, details)

    /**
     * New tags are appended after the existing ones and duplicates are kept, so an entry's tag
     * list can repeat a tag.
     */
    override fun withTags(vararg additionalTags: String): Logger =
        ContextLogger(tag, priority, tags + additionalTags.toList(), sink, color, scopeName, groupName, details)

    override fun withProject(projectName: String): Logger =
        ContextLogger(tag, priority, tags, sink, color, scopeName, projectName, details)

    override fun withRunRequest(runRequestId: String): Logger =
        ContextLogger(tag, priority, tags, sink, color, scopeName, groupName, runRequestId)

    override fun withWorkerColor(color: Color?): Logger =
        ContextLogger(tag, priority, tags, sink, color, scopeName, groupName, details)

    private fun log(
        message: String,
        severity: LogSeverity,
        metadata: Map<String, Any?>,
    ) {
        logWith(message, severity, tags, metadata)
    }

    private fun logWith(
        message: String,
        severity: LogSeverity,
        tags: List<String>,
        metadata: Map<String, Any?>,
    ) {
        // Context-to-entry mapping: tag becomes workflowId, groupName becomes projectId, details
        // becomes runRequestId, priority becomes depth and scopeName becomes workerId.
        val entry =
            UiLogEntry(
                workflowId = tag,
                projectId = groupName,
                runRequestId = details,
                depth = priority,
                tags = tags,
                message = message,
                type = severity,
                metadata = metadata,
                workerColor = color,
                workerId = scopeName,
            )
        sink.append(entry)
        LogDispatcher.dispatch(entry)
    }
}
