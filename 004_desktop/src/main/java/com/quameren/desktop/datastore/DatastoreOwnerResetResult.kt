/*
 * Holds an owner reset's outcome: dropped table names, resulting revisions, journal id and a
 * recovery snapshot receipt.
 */
package com.quameren.desktop.datastore

data class DatastoreOwnerResetResult(
    val owner: String,
    val droppedTables: List<String>,
    val schemaRevision: Long,
    val dataRevision: Long,
    val journalId: Long,
    val recoverySnapshot: DatastoreBackupReceipt,
)
