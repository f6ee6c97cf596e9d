/*
 * Describes one journal record of a datastore operation and builds it from a RunSource2. forSource
 * first fills the six required fields, taking actorKind and actorKey from the source. It then uses
 * copy to add only the optional fields that kind of source carries, and everything else stays null
 * or an empty set.
 */
package com.quameren.desktop.datastore

/**
 * One datastore journal entry: which actor ran which operation in which transaction, and its outcome.
 */
data class DatastoreJournalEntry(
    val at: Long,
    val transactionId: String,
    val actorKind: String,
    val actorKey: String,
    val operation: String,
    val status: String,
    val workflowId: String? = null,
    val runId: String? = null,
    val workerInstanceId: String? = null,
    val workerTypeId: String? = null,
    val workerVersion: Int? = null,
    val itemId: String? = null,
    val itemIndex: Int? = null,
    val itemKey: String? = null,
    val attempt: Int? = null,
    val surface: String? = null,
    val client: String? = null,
    val sqlFingerprint: String? = null,
    val sqlShape: String? = null,
    val rowsAffected: Long? = null,
    val errorCode: String? = null,
    val errorSummary: String? = null,
    val writtenTables: Set<String> = emptySet(),
    val schemaTables: Set<String> = emptySet(),
) {
    companion object {
        /** Builds an entry filled with the identity fields that [source] supplies. */
        fun forSource(
            source: RunSource2,
            at: Long,
            transactionId: String,
            operation: String,
            status: String,
        ): DatastoreJournalEntry {
            // Positional order matters here: source.kind lands in actorKind and source.key in
            // actorKey. The SQL, row count, error and table-set fields stay at their defaults, so
            // callers attach them with copy afterwards.
            val entry = DatastoreJournalEntry(at, transactionId, source.kind, source.key, operation, status)
            return when (source) {
                is RunSource2.WorkerSource -> entry.copy(
                    workflowId = source.workflowId,
                    runId = source.runId,
                    workerInstanceId = source.workerInstanceId,
                    workerTypeId = source.workerTypeId,
                    workerVersion = source.workerVersion,
                    itemId = source.itemId,
                    itemIndex = source.itemIndex,
                    itemKey = source.itemKey,
                    attempt = source.attempt,
                )
                is RunSource2.AgentSource -> entry.copy(surface = source.surface, client = source.client)
                is RunSource2.DashboardSource -> entry.copy(surface = "dashboard")
                // The engine carries no extra identity, so its entry keeps every optional field
                // null. For a dashboard only surface is set, fixed to "dashboard", and client
                // stays null.
                RunSource2.EngineSource -> entry
            }
        }
    }
}
