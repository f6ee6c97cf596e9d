/*
 * Immutable record of one journaled datastore operation: transaction, status, row count, changed
 * tables, resulting data revision and timestamp.
 */
package com.quameren.desktop.datastore

data class DatastoreReceiptEntry(
    val journalId: Long,
    val transactionId: String,
    val operation: String,
    val status: String,
    val rowsAffected: Long,
    val changedTables: List<String>,
    val dataRevision: Long,
    val at: Long,
    val sqlFingerprint: String?,
    val parameterSetsApplied: Int?,
)
