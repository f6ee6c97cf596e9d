/*
 * Serializable record of one datastore column's name and constraints.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpDatastoreColumn(
    val name: String,
    val declaredType: String? = null,
    val notNull: Boolean = false,
    val hasDefault: Boolean = false,
    val primaryKeyPosition: Int? = null,
)
