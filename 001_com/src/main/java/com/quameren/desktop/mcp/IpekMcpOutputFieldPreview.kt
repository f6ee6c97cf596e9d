/*
 * Holds one output field's names, description and subfolder pattern as a kotlinx-serializable
 * immutable value.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOutputFieldPreview(
    val propertyName: String,
    val displayName: String,
    val description: String,
    val subfolderPattern: String,
)
