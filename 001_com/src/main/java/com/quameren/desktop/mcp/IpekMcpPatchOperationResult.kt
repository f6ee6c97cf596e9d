/*
 * Records one patch operation's outcome: its index, op, message, optional ids and destructive
 * flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input.
 */
@Serializable
data class IpekMcpPatchOperationResult(
    val index: Int,
    val op: String,
    val message: String,
    val workerId: String? = null,
    val controlId: String? = null,
    val pathIds: List<String> = emptyList(),
    val destructive: Boolean = false,
)
