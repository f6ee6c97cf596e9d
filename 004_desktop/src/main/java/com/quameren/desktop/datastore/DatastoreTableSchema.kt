/*
 * Describes one table's structure: its columns, primary-key column names, indexes, foreign keys,
 * whether it is WITHOUT ROWID, and the migrations applied to it.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class DatastoreTableSchema(
    val name: String,
    val owner: String?,
    val columns: List<DatastoreColumnInfo>,
    val primaryKey: List<String>,
    val indexes: List<DatastoreIndexInfo>,
    val foreignKeys: List<DatastoreForeignKeyInfo>,
    val withoutRowid: Boolean,
    val appliedMigrations: List<DatastoreAppliedMigration>,
)
