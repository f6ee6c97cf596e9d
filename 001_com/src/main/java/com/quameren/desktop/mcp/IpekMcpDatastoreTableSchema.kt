/*
 * Holds one datastore table's schema as a serializable value: name, owner, rowid flag, primary-key
 * column names, columns, indexes, foreign keys and applied migrations.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only name lacks a default; the other fields default to null, false or empty lists.
 */
@Serializable
data class IpekMcpDatastoreTableSchema(
    val name: String,
    val owner: String? = null,
    val withoutRowid: Boolean = false,
    val primaryKey: List<String> = emptyList(),
    val columns: List<IpekMcpDatastoreColumn> = emptyList(),
    val indexes: List<IpekMcpDatastoreIndex> = emptyList(),
    val foreignKeys: List<IpekMcpDatastoreForeignKey> = emptyList(),
    val appliedMigrations: List<IpekMcpDatastoreMigration> = emptyList(),
)
