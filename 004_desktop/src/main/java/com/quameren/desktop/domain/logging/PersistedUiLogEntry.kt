/*
 * Holds a log entry in a form kotlinx.serialization can store, with the worker color kept as an
 * optional hex string that toUiLogEntry passes through UiLogEntryMapper.colorFromHex.
 */
package com.quameren.desktop.domain.logging

import kotlinx.serialization.Serializable

/**
 * Stored data may leave out fields that have defaults and still decode.
 */
@Serializable
data class PersistedUiLogEntry(
    val id: Long,
    val timestamp: Long,
    val workflowId: String,
    val projectId: String? = null,
    val runRequestId: String? = null,
    val depth: Int,
    val tags: List<String>,
    val message: String,
    val type: LogLevel,
    val metadata: Map<String, String> = emptyMap(),
    val workerColor: String? = null,
) {
    /**
     * A null workerColor stays null without calling colorFromHex.
     */
    fun toUiLogEntry(): UiLogEntry = UiLogEntry(
        id = id,
        timestamp = timestamp,
        workflowId = workflowId,
        projectId = projectId,
        runRequestId = runRequestId,
        depth = depth,
        tags = tags,
        message = message,
        type = type,
        metadata = metadata,
        workerColor = workerColor?.let(UiLogEntryMapper::colorFromHex),
    )
}
