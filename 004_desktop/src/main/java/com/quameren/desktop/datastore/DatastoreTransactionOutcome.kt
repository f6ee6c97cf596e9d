package com.quameren.desktop.datastore

/**
 * A successful datastore transaction: its [value], plus its receipt fields.
 */
data class DatastoreTransactionOutcome<T>(
    val value: T,
    val journalId: Long,
    val transactionId: String,
    val dataRevision: Long,
    val rowsAffected: Long,
    val changedTables: List<String>,
)
