/*
 * Serializable pair naming a dependent table and the table it references.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOwnerResetBlocker(
    val dependentTable: String,
    val referencedTable: String,
)
