/*
 * Describes a resource family keyed by a URI template string rather than a fixed URI, plus its
 * name and description.
 */
package com.quameren.desktop.mcp

data class IpekMcpResourceTemplateDefinition(
    val uriTemplate: String,
    val name: String,
    val description: String,
)
