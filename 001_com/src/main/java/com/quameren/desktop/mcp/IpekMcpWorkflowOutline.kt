/*
 * Holds a serializable snapshot of a named workflow, in which the name, run start object and
 * workers are required and every other part defaults to an empty list or null.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because the other fields have defaults, kotlinx.serialization accepts JSON that omits them, so
 * decoding needs only name, runStart and workers.
 */
@Serializable
data class IpekMcpWorkflowOutline(
    val name: String,
    val runStart: JsonObject,
    val workers: List<IpekMcpOutlineWorker>,
    val connections: List<IpekMcpOutlineConnection> = emptyList(),
    val inputBindings: List<IpekMcpOutlineBinding> = emptyList(),
    val controls: List<JsonObject> = emptyList(),
    val controlConnections: List<JsonObject> = emptyList(),
    val exclusiveInputGroups: List<JsonObject> = emptyList(),
    val primaryOutput: JsonObject? = null,
    val validation: IpekMcpValidationResult? = null,
    val latestRun: IpekMcpOutlineRun? = null,
    val totalWorkers: Int? = null,
)
