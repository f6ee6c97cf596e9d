/*
 * Marks a paging position by key columns and their values, with a direction flag.
 */
package com.quameren.desktop.datastore

data class DatastorePageCursor(
    val keyColumns: List<String>,
    val keyValues: List<Any?>,
    val schemaRevision: Long,
    val backwards: Boolean,
)
