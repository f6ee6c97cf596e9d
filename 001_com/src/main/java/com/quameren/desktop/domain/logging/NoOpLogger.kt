/*
 * Implements Logger by discarding every entry and returning itself from every derivation method,
 * so LoggerContext.createNoOp and any later withChild calls on it keep the same single instance.
 */
package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

/**
 * No-op logger that discards all logs.
 */
class NoOpLogger : Logger {
    override fun info(message: String, metadata: Map<String, Any>) {}
    override fun debug(message: String, metadata: Map<String, Any>) {}
    override fun progress(message: String, current: Int, total: Int, metadata: Map<String, Any>) {}
    /**
     * The throwable is ignored along with the message.
     */
    override fun error(message: String, throwable: Throwable?, metadata: Map<String, Any>) {}
    override fun warn(message: String, metadata: Map<String, Any>) {}
    /**
     * Tags, workflow, project, run request and worker color are never stored.
     */
    override fun withTags(vararg tags: String): Logger = this
    override fun withWorkflow(workflowId: String): Logger = this
    override fun withProject(projectId: String): Logger = this
    override fun withRunRequest(runRequestId: String): Logger = this
    override fun withWorkerColor(color: Color?): Logger = this
}
