package com.quameren.desktop.datastore

/** Receipt of a table export. */
data class DatastoreExportReceipt(
    val path: String,
    val table: String,
    val rowsWritten: Long,
    val sizeBytes: Long,
    val sha256: String,
    val schemaRevision: Long,
    val createdAt: Long,
    val blobColumnsOmitted: List<String>,
    // Number of cells neutralized because they looked like spreadsheet formulas.
    val formulaCellsNeutralized: Long,
)
