/*
 * Serializable value holding a from string and a to string, compared by value.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOutlineConnection(
    val from: String,
    val to: String,
)
