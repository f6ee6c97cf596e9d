/*
 * Serializable value naming a table, with an optional owner.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * An absent owner field decodes to its null default.
 */
@Serializable
data class IpekMcpDatastoreTableRef(
    val name: String,
    val owner: String? = null,
)
