/*
 * Serializable record of a table name and an optional row count, which defaults to null when
 * omitted.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOwnerResetTable(
    val name: String,
    val rowCount: Long? = null,
)
