/*
 * Immutable value that describes one named prompt argument, which is optional unless required is
 * set to true.
 */
package com.quameren.desktop.mcp

data class IpekMcpPromptArgument(
    val name: String,
    val description: String,
    val required: Boolean = false,
)
