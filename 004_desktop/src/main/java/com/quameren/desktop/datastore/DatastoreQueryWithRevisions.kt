/*
 * Pairs a query result with the revisions returned alongside it.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreResult

data class DatastoreQueryWithRevisions(
    val result: DatastoreResult,
    val revisions: DatastoreRevisions,
)
