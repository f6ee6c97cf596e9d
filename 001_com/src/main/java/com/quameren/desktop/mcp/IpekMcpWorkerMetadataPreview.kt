/*
 * Serializable value type holding one worker's id, display text, icon, Long color and category.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerMetadataPreview(
    val id: String,
    val name: String,
    val description: String,
    val icon: String,
    val color: Long,
    val category: String
)
