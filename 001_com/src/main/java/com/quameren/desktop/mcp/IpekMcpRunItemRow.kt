/*
 * Holds one serializable row describing an item's run result: status, source and output locations,
 * duration, error details and attempt count.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then take those defaults.
 */
@Serializable
data class IpekMcpRunItemRow(
    val index: Int,
    val itemId: String,
    val displayKey: String,
    val status: String,
    val sourceKey: String,
    val sourcePath: String? = null,
    val outputFolder: String? = null,
    val outputArtifactCount: Int = 0,
    val durationMs: Long? = null,
    val errorCode: String? = null,
    val error: String? = null,
    val attempts: Int = 1,
)
