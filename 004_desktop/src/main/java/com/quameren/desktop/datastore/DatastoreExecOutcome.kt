package com.quameren.desktop.datastore

// Outcome of an executed datastore statement.
data class DatastoreExecOutcome(
    val rowsAffected: Long,
    val journalId: Long,
    val transactionId: String,
    val dataRevision: Long,
    val changedTables: List<String>,
    /** Path of the recovery snapshot, or null when none was recorded. */
    val recoverySnapshotPath: String? = null,
)
