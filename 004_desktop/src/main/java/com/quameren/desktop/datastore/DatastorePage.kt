/*
 * Carries one page of a table's columns and rows, plus cursors toward neighbouring pages, each
 * cursor null when absent.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreColumn
import com.quameren.workerplugin.sdk.datastore.DatastoreRow

data class DatastorePage(
    val table: String,
    val columns: List<DatastoreColumn>,
    val rows: List<DatastoreRow>,
    val nextCursor: DatastorePageCursor?,
    val previousCursor: DatastorePageCursor?,
    val schemaRevision: Long,
)
