/*
 * Declares suspending access to the project datastore: buffered and streamed queries, single and
 * batched writes, transactions, versioned migrations, and key-value stores.
 */
package com.quameren.workerplugin.sdk.datastore

/**
 * SQL access to the project's datastore, with its key-value stores.
 */
interface ProjectDatastore {
    suspend fun query(
        sql: String,
        params: List<Any?> = emptyList(),
        maxRows: Int = 10_000,
    ): DatastoreResult

    /**
     * Returns only a summary, and rows reach the caller through block; the default cap is 250,000
     * rows against 10,000 for query.
     */
    suspend fun forEachRow(
        sql: String,
        params: List<Any?> = emptyList(),
        maxRows: Int = 250_000,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary

    suspend fun execute(sql: String, params: List<Any?> = emptyList()): Long

    suspend fun executeBatch(sql: String, parameterSets: List<List<Any?>>): DatastoreBatchResult

    suspend fun <T> transaction(block: suspend ProjectDatastoreTx.() -> T): T

    suspend fun migrate(migrations: Array<DatastoreMigration>): DatastoreMigrationResult

    val kv: ProjectKvStore
    /**
     * Defaults to null, so an implementation need not offer this store.
     */
    val itemKv: ProjectKvStore? get() = null
}
