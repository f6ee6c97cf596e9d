package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreResult

class ProjectDatastoreSnapshot(
    val revisions: DatastoreRevisions,
    private val queryFunction: (String, List<Any?>) -> DatastoreResult,
) {
    /**
     * Captured at construction; query rejects calls from any other thread.
     */
    private val ownerThread = Thread.currentThread()

    /**
     * Volatile so that a close from another thread is seen by the owner thread's next query.
     */
    @Volatile
    private var open: Boolean = true

    /** Runs a query; only allowed while open and on the thread that created the snapshot. */
    fun query(sql: String, parameters: List<Any?>): DatastoreResult {
        check(open) { "This Project DB snapshot is already closed" }
        check(Thread.currentThread() === ownerThread) {
            "Project DB snapshots are thread-confined"
        }
        return queryFunction(sql, parameters)
    }

    /** Marks the snapshot closed; later queries fail. */
    fun close() {
        open = false
    }
}
