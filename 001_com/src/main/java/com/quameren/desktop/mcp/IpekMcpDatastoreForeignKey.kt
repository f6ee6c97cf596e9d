/*
 * Serializable link from a column to a referenced table, whose referenced column may be null.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpDatastoreForeignKey(
    val column: String,
    val referencesTable: String,
    val referencesColumn: String? = null,
)
