/*
 * A serializable form of a UI log entry that stores the worker color as a string and rebuilds a
 * UiLogEntry from it.
 */
package com.quameren.desktop.domain.logging

import kotlinx.serialization.Serializable

/**
 * Because optional fields have defaults, serialized entries without those keys still decode.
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
    val type: LogSeverity,
    val metadata: Map<String, String> = emptyMap(),
    val workerColor: String? = null,
    val workerId: String? = null,
) {
    /**
     * Copies every field unchanged except workerColor, which is passed to parseColor only when
     * present, so a null color stays null.
     */
    fun toUiLogEntry(): UiLogEntry {
        return UiLogEntry(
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
            workerColor = workerColor?.let(::parseColor),
            workerId = workerId,
        )
    }
}
