package com.quameren.desktop.datastore

/** Result of a datastore write. */
data class DatastoreExecOutcome(
    val rowsAffected: Long,
    val journalId: Long,
    val transactionId: String,
    val dataRevision: Long,
    val changedTables: List<String>,
    val recoverySnapshotPath: String? = null,
)
