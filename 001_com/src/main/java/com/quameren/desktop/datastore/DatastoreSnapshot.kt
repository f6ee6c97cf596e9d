/*
 * Wraps a query function together with revisions fixed at construction. Only the constructing
 * thread may run queries, and only until close() clears the volatile flag. Later or cross-thread
 * calls fail the check with IllegalStateException.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreResult

internal class DatastoreSnapshot(
    val revisions: DatastoreRevisions,
    private val queryFunction: (String, List<Any?>) -> DatastoreResult,
) {

    private val ownerThread = Thread.currentThread()
    @Volatile
    private var open: Boolean = true

    fun execute(query: String, params: List<Any?>): DatastoreResult {
        check(open) { "This Project DB snapshot is already closed" }
        check(Thread.currentThread() === ownerThread) { "Project DB snapshots are thread-confined" }
        return queryFunction(query, params)
    }

    fun close() {
        open = false
    }

}
