package com.quameren.desktop.datastore

/** Outcome of one batch transaction. */
data class DatastoreBatchOutcome(
    val parameterSetsApplied: Int,
    val rowsAffected: Long,
    val journalId: Long,
    val transactionId: String,
    val dataRevision: Long,
    val changedTables: List<String>,
    val recoverySnapshotPath: String? = null,
)
