/*
 * Immutable value describing one resource by its URI, name and description text.
 */
package com.quameren.desktop.mcp

data class IpekMcpResourceDefinition(
    val uri: String,
    val name: String,
    val description: String,
)
