package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Full per-table detail, unlike the name-and-owner DatastoreTableRef used in summaries.
 */
@StabilityInferred(parameters = 0)
data class DatastoreTableSchema(
    val name: String,
    val owner: String?,
    val columns: List<ColumnInfo>,
    val primaryKey: List<String>,
    val indexes: List<IndexInfo>,
    val foreignKeys: List<ForeignKeyInfo>,
    val withoutRowid: Boolean,
    val appliedMigrations: List<DatastoreAppliedMigration>,
)
