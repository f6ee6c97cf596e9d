package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonObject

/** The tool call an analytics event is about: tool name, entry point, arguments and client family. */
internal data class ToolAnalyticsTarget(
    val toolName: String,
    val entryPoint: String,
    val arguments: JsonObject?,
    val clientFamily: String? = null
)
