package com.quameren.desktop.datastore

/**
 * Preview of an owner reset; the revision fields let callers compare it with later state.
 */
data class DatastoreOwnerResetPreview(
    val owner: String,
    val migrationVersion: Int,
    val tables: List<DatastoreOwnerResetTable>,
    val blockers: List<DatastoreOwnerResetBlocker>,
    val schemaRevision: Long,
    val dataRevision: Long,
) {
    /**
     * Recomputed on each read; true as soon as one blocker is listed.
     */
    val hasBlockers: Boolean get() = blockers.isNotEmpty()

    /** Total rows in tables whose count was available; uncounted tables are excluded. */
    val totalRowCount: Long get() = tables.sumOf { it.rowCount ?: 0L }
}
