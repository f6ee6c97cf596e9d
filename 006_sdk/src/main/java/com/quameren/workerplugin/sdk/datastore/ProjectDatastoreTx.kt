package com.quameren.workerplugin.sdk.datastore

/**
 * Transaction-scoped Project DB access. See [ProjectDatastore.transaction].
 */
interface ProjectDatastoreTx {
    /**
     * The default cap is 10,000 rows, far below the 250,000 default of forEachRow, which suits
     * larger reads.
     */
    suspend fun query(sql: String, params: List<Any?> = emptyList(), maxRows: Int = 10_000): DatastoreResult

    /**
     * Runs [sql] and hands each resulting row to [block], reading at most [maxRows] rows (250k by default).
     */
    suspend fun forEachRow(
        sql: String,
        params: List<Any?> = emptyList(),
        maxRows: Int = 250_000,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary

    suspend fun execute(sql: String, params: List<Any?> = emptyList()): Long
    suspend fun executeBatch(sql: String, parameterSets: List<List<Any?>>): DatastoreBatchResult
    /**
     * KV access reached through the transaction handle instead of the datastore's own store.
     */
    val kv: ProjectKvStore
}
