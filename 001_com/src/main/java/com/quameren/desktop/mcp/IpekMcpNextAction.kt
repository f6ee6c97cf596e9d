/*
 * Serializable record of a tool name with its reason; the arguments default to an empty JSON
 * object.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class IpekMcpNextAction(
    val toolName: String,
    val reason: String,
    val arguments: JsonObject = JsonObject(emptyMap()),
)
