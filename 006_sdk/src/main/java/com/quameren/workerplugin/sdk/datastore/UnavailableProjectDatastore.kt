/*
 * Stands in for the project datastore when none is supplied: every query, streaming, execute,
 * batch, transaction and migration call goes through one private helper that throws an
 * unavailable-coded exception with the shared message and two recovery hints, and the kv property
 * hands out the matching throwing key-value sentinel, so no datastore call returns normally.
 */
package com.quameren.workerplugin.sdk.datastore

/**
 * Sentinel [ProjectDatastore] used when no real datastore is provided.
 *
 * Every operation throws [ProjectDatastoreException] with [ProjectDatastoreException.CODE_UNAVAILABLE].
 */
object UnavailableProjectDatastore : ProjectDatastore {
    /**
     * Key-value access through this object fails too, but with the sentinel's shorter message and
     * no recovery hints.
     */
    override val kv: ProjectKvStore = UnavailableProjectKvStore

    /**
     * Returns Nothing, so each override can use it as its whole body whatever its declared return
     * type.
     */
    private fun unavailable(): Nothing =
        throw ProjectDatastoreException(
            code = ProjectDatastoreException.CODE_UNAVAILABLE,
            message = MESSAGE,
            nextActions =
                listOf(
                    "Run the worker through Nordhaven rather than constructing an ExecutionContext by hand.",
                    "In a unit test, supply a fake ProjectDatastore instead of the default sentinel.",
                ),
        )

    override suspend fun query(sql: String, params: List<Any?>, maxRows: Int): DatastoreResult = unavailable()

    override suspend fun forEachRow(
        sql: String,
        params: List<Any?>,
        maxRows: Int,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary = unavailable()

    override suspend fun execute(sql: String, params: List<Any?>): Long = unavailable()

    override suspend fun executeBatch(
        sql: String,
        parameterSets: List<List<Any?>>,
    ): DatastoreBatchResult = unavailable()

    /**
     * The block is never invoked, because the failure happens before any transaction scope exists.
     */
    override suspend fun <T> transaction(block: suspend (ProjectDatastoreTx) -> T): T = unavailable()

    override suspend fun migrate(migrations: Array<DatastoreMigration>): DatastoreMigrationResult = unavailable()

    private const val MESSAGE =
        "Project DB is not available in this execution context. " +
            "It is provided by Nordhaven when a workflow or worker test runs a worker that declares usesDatastore = true."
}
