/*
 * Immutable value grouping a prompt's name, title and description with its ordered list of
 * argument descriptors.
 */
package com.quameren.desktop.mcp

data class IpekMcpPromptDefinition(
    val name: String,
    val title: String,
    val description: String,
    val arguments: List<IpekMcpPromptArgument>,
)
