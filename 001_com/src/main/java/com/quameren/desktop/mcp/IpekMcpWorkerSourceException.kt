/*
 * Internal exception that carries a message plus optional context: an error code defaulting to
 * "tool_error", source id, path, failed edit index, match count and a list of next actions.
 */
package com.quameren.desktop.mcp

internal class IpekMcpWorkerSourceException(
    override val message: String,
    val errorCode: String = "tool_error",
    val sourceId: String? = null,
    val path: String? = null,
    val failedEditIndex: Int? = null,
    val matchCount: Int? = null,
    val nextActions: List<String> = emptyList(),
) : Exception(message)
