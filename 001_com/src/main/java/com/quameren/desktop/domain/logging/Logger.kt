package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

/**
 * Structured logger used to track workflow execution.
 */
interface Logger {
    /**
     * Every entry method defaults metadata to an empty map, so callers may omit it.
     */
    fun info(message: String, metadata: Map<String, Any> = emptyMap())
    fun debug(message: String, metadata: Map<String, Any> = emptyMap())
    fun progress(message: String, current: Int, total: Int, metadata: Map<String, Any> = emptyMap())
    fun error(message: String, throwable: Throwable? = null, metadata: Map<String, Any> = emptyMap())
    fun warn(message: String, metadata: Map<String, Any> = emptyMap())
    /**
     * Unlike the withWorkflow/withProject/withRunRequest defaults, this has no body, so every
     * implementation must supply it.
     */
    fun withTags(vararg tags: String): Logger

    /**
     * Returns a new logger that writes every entry under [workflowId] as
     * its group. Default is a no-op so implementations don't have to opt in.
     */
    fun withWorkflow(workflowId: String): Logger = this

    /**
     * Returns a new logger with the project ID set (for filtering logs by project).
     * Default is a no-op so generic implementations don't have to opt in.
     */
    fun withProject(projectId: String): Logger = this

    /**
     * Returns a new logger with the run request ID set (for filtering logs by run request).
     * Default is a no-op so generic implementations don't have to opt in.
     */
    fun withRunRequest(runRequestId: String): Logger = this

    /**
     * Returns a new logger with the given worker color for visual distinction in the viewer.
     */
    fun withWorkerColor(color: Color?): Logger
}
