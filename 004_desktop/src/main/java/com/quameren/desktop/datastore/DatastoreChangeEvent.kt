package com.quameren.desktop.datastore

/**
 * Describes a committed data change in a project's datastore and the tables it touched.
 */
data class DatastoreChangeEvent(
    val projectRoot: String,
    val dataRevision: Long,
    val schemaRevision: Long,
    val changedTables: List<String>,
    val journalId: Long,
)
