/*
 * Holds one foreign-key column, its referenced table and column, and optional delete and update
 * actions.
 */
package com.quameren.desktop.datastore

data class DatastoreForeignKeyInfo(
    val column: String,
    val referencesTable: String,
    val referencesColumn: String?,
    val onDelete: String?,
    val onUpdate: String?,
)
