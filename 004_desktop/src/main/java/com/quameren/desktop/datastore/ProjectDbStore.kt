package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.workerplugin.sdk.datastore.DatastoreMigrationResult
import com.quameren.workerplugin.sdk.datastore.DatastoreResult
import com.quameren.workerplugin.sdk.datastore.DatastoreRow
import com.quameren.workerplugin.sdk.datastore.DatastoreStreamSummary
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ProjectDbStore {
    private val log = KotlinLogging.logger {}

    /** Timeout and deadline of the first call that claimed a key, per database file and key. */
    private val claims = ConcurrentHashMap<Pair<String, String>, IdempotencyClaim>()

    /** The data revision of the last write recorded per database file. */
    private val lastWrites = ConcurrentHashMap<String, Long>()

    private class IdempotencyClaim(val timeoutSeconds: Long?, val deadlineUnixMicros: Long?)

    private class RevisionSnapshot(val revision: Long)

    /** One handle per database file, opened and migrated on first use and then shared. */
    private val handles = ConcurrentHashMap<String, ProjectDb>()

    /** Opens the project's database held in [file]; the project directory is the file's folder. */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun openDatabase(file: File, writable: Boolean): ProjectDb {
        val handle = handles.computeIfAbsent(file.absolutePath) { ProjectDb(file.absoluteFile.parentFile, file) }
        if (!handle.ready) handle.executeWrite { if (!handle.ready) handle.initialize(it) }
        handle.throwIfFailed()
        return handle
    }

    /** A repeated key keeps the timeout and deadline of the call that claimed it first. */
    @Suppress("UNUSED_PARAMETER")
    private fun claimIdempotencyKey(
        file: File,
        handle: ProjectDb,
        key: String,
        timeoutSeconds: Long?,
        deadlineUnixMicros: Long?,
    ): IdempotencyClaim =
        claims.getOrPut(file.absolutePath to key) { IdempotencyClaim(timeoutSeconds, deadlineUnixMicros) }

    private suspend fun cancellationCheck(): () -> Boolean {
        val job = coroutineContext[Job]
        return { job?.isActive == false }
    }

    private fun publishCommit(origin: RunSource, operation: String, result: DatastoreWriteResult<*>, parameterSets: Int? = null) {
        log.info {
            "Project DB $operation committed by $origin: revision ${result.dataRevision}, journal ${result.journalId}, " +
                "${result.rowsAffected} rows" + (parameterSets?.let { ", $it parameter sets" } ?: "")
        }
    }

    private fun recordWrite(file: File, result: DatastoreWriteResult<*>) {
        lastWrites[file.absolutePath] = result.dataRevision
    }

    /** Truncates the write-ahead log once every [CHECKPOINT_EVERY_WRITES] commits on a handle. */
    private suspend fun waitForSessionQuiet(handle: ProjectDb) {
        if (handle.shouldCheckpoint(CHECKPOINT_EVERY_WRITES)) {
            handle.executeWrite { SqliteConnections.queryString(it, "PRAGMA wal_checkpoint(TRUNCATE)") }
        }
    }

    private suspend fun currentSnapshot(handle: ProjectDb): RevisionSnapshot =
        handle.executeRead { RevisionSnapshot(ProjectDbSchema.getMetaLong(it, "data_revision")) }

    private fun toWriteException(e: java.sql.SQLException): DatastoreException =
        DatastoreException(ErrorCode.SQL_ERROR, e.message ?: "Project DB batch failed.", cause = e)

    /** Executes a single write statement against the database file. */
    suspend fun execute(
        sql: String,
        params: List<Any?>,
        file: File,
        idempotencyKey: String?,
        origin: RunSource,
        busyTimeoutMillis: Long?,
        timeoutSeconds: Long?,
        deadlineUnixMicros: Long?
    ): DatastoreExecOutcome = withContext(Dispatchers.IO) {
        val kind = SqlStatementGuard.parseForExecute(sql)
        // Validation runs before the database is opened, so rejected input never opens the file.
        DatastoreInputChecks.checkSqlAndParams(sql, params, QueryLimits.standard())
        val handle = openDatabase(file, true)
        // A key is claimed only when one is supplied.
        val idempotency = idempotencyKey?.let {
            claimIdempotencyKey(file, handle, it, timeoutSeconds, deadlineUnixMicros)
        }
        // When a key was claimed, the claim's timeout and deadline replace the caller's values;
        // otherwise the caller's values apply unchanged.
        val result = WriteExecutor.run(
            handle,
            origin,
            "execute",
            cancelCheck = cancellationCheck(),
            busyTimeoutMillis = busyTimeoutMillis,
            timeoutSeconds = idempotency?.timeoutSeconds ?: timeoutSeconds,
            deadlineUnixMicros = idempotency?.deadlineUnixMicros ?: deadlineUnixMicros
        ) { connection ->
            connection.executeCount(kind, sql, params)
        }
        // Reached only when the write returned normally; a thrown failure skips publishing,
        // recording and waiting.
        publishCommit(origin, "execute", result)
        recordWrite(file, result)
        waitForSessionQuiet(handle)
        DatastoreExecOutcome(
            result.value,
            result.journalId,
            result.transactionId,
            result.dataRevision,
            result.changedTables,
        )
    }

    /** Executes one statement once per parameter set as a single batch. */
    suspend fun batch(
        sql: String,
        parameterSets: List<List<Any?>>,
        maxParameterSets: Int,
        maxBatchBytes: Long,
        file: File,
        idempotencyKey: String?,
        origin: RunSource,
        busyTimeoutMillis: Long?,
        timeoutSeconds: Long?,
        deadlineUnixMicros: Long?
    ): DatastoreBatchOutcome = withContext(Dispatchers.IO) {
        val kind = SqlStatementGuard.parseForExecute(sql)
        DatastoreInputChecks.checkBatch(sql, parameterSets, maxParameterSets, maxBatchBytes)
        val handle = openDatabase(file, true)
        // An empty batch returns before any idempotency key is claimed or any write runs,
        // reporting zero counts, an empty commit id and the current revision.
        if (parameterSets.isEmpty()) {
            // Nothing to write: report the current state without touching the database.
            val snapshot = currentSnapshot(handle)
            return@withContext DatastoreBatchOutcome(0, 0L, 0L, "", snapshot.revision, emptyList())
        }
        val idempotency = idempotencyKey?.let {
            claimIdempotencyKey(file, handle, it, timeoutSeconds, deadlineUnixMicros)
        }
        val result = try {
            WriteExecutor.run(
                handle,
                origin,
                "batch",
                cancelCheck = cancellationCheck(),
                busyTimeoutMillis = busyTimeoutMillis,
                timeoutSeconds = idempotency?.timeoutSeconds ?: timeoutSeconds,
                deadlineUnixMicros = idempotency?.deadlineUnixMicros ?: deadlineUnixMicros
            ) { connection ->
                connection.executeBatch(kind, sql, parameterSets)
            }
        } catch (e: java.sql.SQLException) {
            // SQL failures are rethrown as write exceptions so callers see one failure type.
            throw toWriteException(e)
        } catch (e: BatchFailedException) {
            // Prefer the translation of an underlying SQL failure found in the cause chain.
            throw generateSequence(e.cause) { it.cause }
                .filterIsInstance<java.sql.SQLException>()
                .firstOrNull()
                ?.let { toWriteException(it) }
                ?: e
        }
        // Publishing, recording and waiting happen only when at least one parameter set was
        // applied, so a batch that applied none leaves no commit trace.
        if (result.value.parameterSetsApplied > 0) {
            publishCommit(origin, "batch", result, result.value.parameterSetsApplied)
            recordWrite(file, result)
            waitForSessionQuiet(handle)
        }
        DatastoreBatchOutcome(
            result.value.parameterSetsApplied,
            result.value.rowsAffected,
            result.journalId,
            result.transactionId,
            result.dataRevision,
            result.changedTables,
        )
    }

    private companion object {
        const val CHECKPOINT_EVERY_WRITES = 1000L
    }

    // Worker plug-in access (ProjectDatastoreAdapter): the project's Project DB is `datastore.db` in its root.

    /** Audit log of Project DB activity; worker run receipts go through [record]. */
    val auditLog: KLogger = KotlinLogging.logger("com.quameren.desktop.datastore.ProjectDbAudit")

    private fun storeFile(projectRoot: File) = File(projectRoot, "datastore.db")

    private suspend fun <T> read(projectRoot: File, limits: QueryLimits, sql: String, params: List<Any?>, block: suspend (DatastoreTransaction) -> T): T {
        SqlStatementGuard.parseForQuery(sql)
        DatastoreInputChecks.checkSqlAndParams(sql, params, limits)
        val handle = openDatabase(storeFile(projectRoot), false)
        val deadline = System.nanoTime() + limits.statementTimeoutSeconds * 1_000_000_000L
        val cancelCheck = cancellationCheck()
        return handle.executeRead { block(DatastoreTransaction(it, mutableSetOf(), deadline, cancelCheck)) }
    }

    suspend fun runQuery(projectRoot: File, actor: RunSource, sql: String, params: List<Any?>, limits: QueryLimits): DatastoreResult =
        read(projectRoot, limits, sql, params) { it.executeQuery(sql, params, limits) }

    suspend fun streamQuery(
        projectRoot: File,
        actor: RunSource,
        sql: String,
        params: List<Any?>,
        limits: QueryLimits,
        onRow: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary {
        val result = read(projectRoot, limits, sql, params) { it.executeQuery(sql, params, limits) }
        result.rows.forEach { onRow(it) }
        return DatastoreStreamSummary(result.rows.size.toLong(), result.returnedBytes, result.truncated)
    }

    suspend fun executeWrite(projectRoot: File, actor: RunSource, sql: String, params: List<Any?>): DatastoreExecOutcome =
        execute(sql, params, storeFile(projectRoot), null, actor, null, null, null)

    suspend fun executeBatch(projectRoot: File, actor: RunSource, sql: String, parameterSets: List<List<Any?>>): DatastoreBatchOutcome =
        batch(sql, parameterSets, 50_000, 67_108_864L, storeFile(projectRoot), null, actor, null, null, null)

    /** Runs [transactionBody] as one journaled write; the body works through a [DatastoreService] on the open transaction. */
    suspend fun <T> runTransaction(
        projectRoot: File,
        actor: RunSource,
        transactionBody: suspend (DatastoreService) -> T,
    ): DatastoreTransactionOutcome<T> {
        val handle = openDatabase(storeFile(projectRoot), true)
        val cancelCheck = cancellationCheck()
        lateinit var transaction: DatastoreTransaction
        val outcome = ProjectDbWriter.write(handle, actor, "transaction", cancelCheck) { connection ->
            transaction = DatastoreTransaction(connection, mutableSetOf(), System.nanoTime() + 120_000_000_000L, cancelCheck)
            transactionBody(DatastoreService(transaction, actor, handle::currentTime, DatastoreInputChecks))
        }
        waitForSessionQuiet(handle)
        return DatastoreTransactionOutcome(
            outcome.value,
            outcome.journalId,
            outcome.transactionId,
            outcome.dataRevision,
            transaction.rowsAffected(),
            transaction.writtenTables.toList(),
        )
    }

    /** Applies the actor's migrations; no recovery snapshot can be taken here, so destructive ones are refused. */
    suspend fun runMigrations(projectRoot: File, actor: RunSource, migrations: List<DatastoreMigration>): DatastoreMigrationResult {
        val handle = openDatabase(storeFile(projectRoot), true)
        return SchemaMigrator.applyMigrations(handle, ProjectDbContext(projectRoot), actor, migrations, cancellationCheck()) { null }
    }

    suspend fun readKv(projectRoot: File, actor: RunSource, namespace: String, key: String): String? =
        runTransaction(projectRoot, actor) { it.lookupString(namespace, key) }.value

    suspend fun writeKv(projectRoot: File, actor: RunSource, namespace: String, key: String, value: String) {
        runTransaction(projectRoot, actor) { it.upsert(namespace, key, value) }
    }

    suspend fun removeKv(projectRoot: File, actor: RunSource, namespace: String, key: String) {
        runTransaction(projectRoot, actor) { it.lookupLong(namespace, key) }
    }
}

/** Records a worker's terminal status for its run in the audit log. */
fun KLogger.record(projectRoot: File, source: RunSource2.WorkerSource, terminalStatus: String) {
    info { "Worker run receipt: project=${projectRoot.absolutePath}, run=${source.runId}, worker=${source.workerInstanceId} (${source.workerTypeId}), status=$terminalStatus" }
}
