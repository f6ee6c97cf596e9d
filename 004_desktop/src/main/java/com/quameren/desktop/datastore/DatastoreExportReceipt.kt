package com.quameren.desktop.datastore

// Receipt describing a finished table export.
data class DatastoreExportReceipt(
    val path: String,
    val table: String,
    val rowsWritten: Long,
    val sizeBytes: Long,
    /** SHA-256 of the exported file. */
    val sha256: String,
    val schemaRevision: Long,
    val createdAt: Long,
    /** BLOB columns omitted from the export. */
    val blobColumnsOmitted: List<String>,
    /** Number of cells written with formula neutralization applied. */
    val formulaCellsNeutralized: Long,
)
