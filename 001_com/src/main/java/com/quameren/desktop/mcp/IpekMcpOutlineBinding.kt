/*
 * Serializable record pairing worker and port strings with a list of raw JSON source objects.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class IpekMcpOutlineBinding(
    val worker: String,
    val port: String,
    val sources: List<JsonObject>,
)
