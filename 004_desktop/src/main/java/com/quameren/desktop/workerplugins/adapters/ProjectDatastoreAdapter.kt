/*
 * Gives one worker the project database through the SDK's ProjectDatastore interface, passing
 * projectRoot and the worker actor to ProjectDbStore on each call. Each operation, including each
 * KV access, goes through guarded or guardedSync. These first check that the worker declared
 * datastore use, then rethrow DatastoreException as ProjectDatastoreException with the original
 * kept as cause. transaction gives its block a TxAdapter bound to the service's transaction scope,
 * so queries, writes and KV calls inside it use that scope rather than ProjectDbStore. KV
 * namespaces are per actor, per run when KvStore.runKey yields one, or by shared key.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.DatastoreService
import com.quameren.desktop.datastore.KvStore
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.QueryLimits
import com.quameren.desktop.datastore.RunSource2
import com.quameren.workerplugin.sdk.datastore.DatastoreBatchResult
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.workerplugin.sdk.datastore.DatastoreMigrationResult
import com.quameren.workerplugin.sdk.datastore.DatastoreResult
import com.quameren.workerplugin.sdk.datastore.DatastoreRow
import com.quameren.workerplugin.sdk.datastore.DatastoreStreamSummary
import com.quameren.workerplugin.sdk.datastore.ProjectDatastore
import com.quameren.workerplugin.sdk.datastore.ProjectDatastoreException
import com.quameren.workerplugin.sdk.datastore.ProjectDatastoreTx
import com.quameren.workerplugin.sdk.datastore.ProjectKvStore
import java.io.File

private const val MAX_TX_STREAM_ROWS = 250_000

// converts internal datastore exceptions to sdk-exceptions,
// keeping the original exception as cause
internal fun DatastoreException.toSdkException(): ProjectDatastoreException =
    ProjectDatastoreException(
        code = this.codeName,
        message = this.message.orEmpty(),
        nextActions = this.details,
        retriable = this.retryable,
        position = this.position,
        cause = this
    )

/**
 * The host implementation of [ProjectDatastore].
 *
 * It delegates every call to [ProjectDbStore] for the given `(projectRoot, actor)`.
 *
 * Every call first passes the capability gate: calling `context.projectDatastore` on a worker that did not declare
 * `usesDatastore = true` throws a structured "undeclared capability" error.
 */
class ProjectDatastoreAdapter(
    private val service: ProjectDbStore,
    private val projectRoot: File,
    private val actor: RunSource2.WorkerSource,
    private val declaresDatastore: Boolean,
) : ProjectDatastore {

    // Uses the standard query limits built from the caller's maxRows.
    override suspend fun query(sql: String, params: List<Any?>, maxRows: Int): DatastoreResult = guarded {
        service.runQuery(projectRoot, actor, sql, params, QueryLimits.standard(maxRows))
    }

    override suspend fun forEachRow(
        sql: String,
        params: List<Any?>,
        maxRows: Int,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary = guarded {
        // Uses bulk-export limits and lets the service push each row to block; the returned
        // summary comes from the service.
        service.streamQuery(projectRoot, actor, sql, params, QueryLimits.bulkExport(maxRows), onRow = block)
    }

    override suspend fun execute(sql: String, params: List<Any?>): Long = guarded {
        // Only the affected-row count of the service result reaches the plugin.
        service.executeWrite(projectRoot, actor, sql, params).rowsAffected
    }

    override suspend fun executeBatch(sql: String, parameterSets: List<List<Any?>>): DatastoreBatchResult = guarded {
        // Copies the two counts into the SDK type so the internal result type is not exposed to
        // plugins.
        service.executeBatch(projectRoot, actor, sql, parameterSets).let {
            DatastoreBatchResult(parameterSetsApplied = it.parameterSetsApplied, rowsAffected = it.rowsAffected)
        }
    }

    override suspend fun <T> transaction(block: suspend ProjectDatastoreTx.() -> T): T = guarded {
        // The block runs with a TxAdapter as receiver, built around the scope the service
        // supplies; only the service result's value is returned.
        service.runTransaction(projectRoot, actor, transactionBody = { scope -> TxAdapter(scope, actor).block() }).value
    }

    override suspend fun migrate(migrations: Array<DatastoreMigration>): DatastoreMigrationResult = guarded {
        service.runMigrations(projectRoot, actor, migrations.toList())
    }

    // Each access builds a new KvAdapter whose only state is the actor's namespace.
    override val kv: ProjectKvStore
        get() = KvAdapter(KvStore.actorKey(actor))

    // Null when KvStore.runKey yields no key for this actor.
    override val itemKv: ProjectKvStore?
        get() = KvStore.runKey(actor)?.let { KvAdapter(it) }

    /** Maps service failures to the SDK's exception. */
    private fun <T> guardedSync(block: () -> T): T {
        // The declaration check runs before the try, so its error is thrown unchanged and no
        // service work starts for an undeclared worker.
        requireDeclared()
        return try { block() } catch (e: DatastoreException) { throw e.toSdkException() }
    }

    // Suspending twin of guardedSync, used for ProjectDbStore calls outside a transaction.
    private suspend fun <T> guarded(block: suspend () -> T): T {
        requireDeclared()
        return try { block() } catch (e: DatastoreException) { throw e.toSdkException() }
    }

    /**
     * Refuses undeclared use with a structured, actionable error. Called before any service work.
     */
    private fun requireDeclared() {
        if (declaresDatastore) return
        // The message names the plugin by basePluginId and lists the steps to declare the
        // capability.
        throw ProjectDatastoreException(
            code = ProjectDatastoreException.CODE_UNDECLARED_CAPABILITY,
            message = "Worker '${actor.basePluginId}' used context.projectDatastore without declaring it. " +
                "Add usesDatastore = true to its @WorkerPlugin annotation, then rebuild and reinstall the worker.",
            nextActions = listOf(
                "Add usesDatastore = true to the worker's @WorkerPlugin annotation, then rebuild and reinstall it.",
                "Declaring it also shows a Project DB badge on the canvas, so users know before they run the worker.",
            ),
        )
    }

    // Inner class, so each call reuses the outer service, projectRoot, actor and guarded.
    private inner class KvAdapter(override val namespace: String) : ProjectKvStore {
        override suspend fun get(key: String): String? = guarded { service.readKv(projectRoot, actor, namespace, key) }
        override suspend fun put(key: String, value: String) =
            guarded { service.writeKv(projectRoot, actor, namespace, key, value) }
        override suspend fun delete(key: String) =
            guarded { service.removeKv(projectRoot, actor, namespace, key) }

        /**
         * shared is not suspending, so it repeats the check-and-convert steps of guarded inline; a
         * DatastoreException from KvStore.sharedNamespace becomes the SDK exception.
         */
        override fun shared(key: String): ProjectKvStore {
            requireDeclared()
            return try { KvAdapter(KvStore.sharedNamespace(key)) } catch (e: DatastoreException) { throw e.toSdkException() }
        }
    }

    /** Transaction-scoped view: KV I/O happens inside the open transaction. */
    private inner class TxAdapter(
        private val scope: DatastoreService,
        private val actor: RunSource2.WorkerSource,
    ) : ProjectDatastoreTx {
        /**
         * Passes maxRows to the scope unchanged, with no QueryLimits applied.
         */
        override suspend fun query(sql: String, params: List<Any?>, maxRows: Int) = guardedSync {
            scope.query(sql, params, maxRows)
        }
        override suspend fun forEachRow(sql: String, params: List<Any?>, maxRows: Int, block: suspend (DatastoreRow) -> Unit): DatastoreStreamSummary {
            requireDeclared()
            // Rows are fetched in full first, with maxRows capped, for example 1,000,000 becomes
            // 250,000; block then visits them one by one.
            val result = guardedSync { scope.query(sql, params, maxRows.coerceAtMost(250_000)) }
            var streamed = 0L
            // The loop runs outside guardedSync, so an exception from block propagates as thrown,
            // and streamed counts only rows whose block returned.
            result.rows.forEach { row ->
                block(row)
                streamed++
            }
            // Byte count and truncation flag come from the single query result.
            return DatastoreStreamSummary(rowsVisited = streamed, returnedBytes = result.returnedBytes, truncated = result.truncated)
        }
        override suspend fun execute(sql: String, params: List<Any?>) = guardedSync { scope.update(sql, params) }
        override suspend fun executeBatch(sql: String, parameterSets: List<List<Any?>>) =
            guardedSync { scope.batch(sql, parameterSets) }
        /**
         * Same actor namespace as the outer kv, but reads and writes go through the transaction
         * scope.
         */
        override val kv: ProjectKvStore get() = TxKvAdapter(scope, KvStore.actorKey(actor))
    }

    private inner class TxKvAdapter(
        private val scope: DatastoreService,
        override val namespace: String,
    ) : ProjectKvStore {
        /**
         * Reads the value as a string from the transaction scope.
         */
        override suspend fun get(key: String) = guardedSync { scope.lookupString(namespace, key) }
        override suspend fun put(key: String, value: String) {
            guardedSync { scope.upsert(namespace, key, value) }
        }
        override suspend fun delete(key: String) {
            guardedSync { scope.lookupLong(namespace, key) }
        }
        override fun shared(key: String): ProjectKvStore {
            requireDeclared()
            // The shared store keeps the same transaction scope.
            return try { TxKvAdapter(scope, KvStore.sharedNamespace(key)) } catch (e: DatastoreException) { throw e.toSdkException() }
        }
    }
}
