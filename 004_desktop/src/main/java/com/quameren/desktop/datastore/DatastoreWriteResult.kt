package com.quameren.desktop.datastore

/**
 * The result of a datastore write: its [value], plus its receipt fields.
 */
data class DatastoreWriteResult<T>(
    val value: T,
    val journalId: Long,
    val transactionId: String,
    val dataRevision: Long,
    val schemaRevision: Long,
    val changedTables: List<String>,
    val rowsAffected: Long,
    val sqlFingerprint: String?,
)
