package com.quameren.workerplugin.sdk.datastore

/**
 * The result of [ProjectDatastore.query]. Rows hold their cells by index; name-based accessors go
 * through the lookup rule of [DatastoreRow.value].
 */
data class DatastoreResult(
    val columns: List<DatastoreColumn>,
    val rows: List<DatastoreRow>,
    val truncated: Boolean,
    val returnedBytes: Long,
) {
    val rowCount: Int get() = rows.size

    val isEmpty: Boolean get() = rows.isEmpty()

    companion object {
        // Shared empty result: no columns or rows, zero bytes, and not truncated.
        val EMPTY = DatastoreResult(emptyList(), emptyList(), truncated = false, returnedBytes = 0)
    }
}
