/*
 * Immutable pair of data and schema revision counters plus an initialized flag.
 */
package com.quameren.desktop.datastore

data class DatastoreRevisions(
    val dataRevision: Long,
    val schemaRevision: Long,
    val initialized: Boolean,
)
