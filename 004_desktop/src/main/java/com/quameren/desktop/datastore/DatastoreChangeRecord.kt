package com.quameren.desktop.datastore

/**
 * Equality and hashCode cover every field, with tables compared element by element in order.
 */
data class DatastoreChangeRecord(
    val journalId: Long,
    val at: Long,
    val operation: String,
    val status: String,
    val actorKind: String,
    val actorKey: String,
    val workflowId: String?,
    val runId: String?,
    val workerInstanceId: String?,
    val rowsAffected: Long?,
    val tables: List<String>,
    val errorCode: String?,
)

/** The name the Project DB screens and the journal reader use for a change record. */
typealias ChangeRecord = DatastoreChangeRecord
