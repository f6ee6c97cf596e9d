/*
 * Serializable record pairing a line number with a category and an optional part, which defaults
 * to null.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpSourceRedaction(
    val line: Int,
    val category: String,
    val part: String? = null,
)
