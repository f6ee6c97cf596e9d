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
import kotlinx.coroutines.withTimeoutOrNull
import org.sqlite.SQLiteConnection

/** Older callers name the Project DB service ProjectDatastore. */
typealias ProjectDatastore = ProjectDbStore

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

    /**
     * Opens the project's database held in [file]; the project directory is the file's folder. A
     * store blocked by a failure still opens for reading.
     */
    private suspend fun openDatabase(file: File, writable: Boolean): ProjectDb {
        val handle = handles.computeIfAbsent(file.absolutePath) { ProjectDb(file.absoluteFile.parentFile, file) }
        if (!handle.ready) handle.executeWrite { if (!handle.ready) handle.initialize(it) }
        if (writable) handle.throwIfFailed()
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
        deadlineUnixMicros: Long?,
        expectedDataRevision: Long? = null,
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
            deadlineUnixMicros = idempotency?.deadlineUnixMicros ?: deadlineUnixMicros,
            expectedDataRevision = expectedDataRevision,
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

    /** Opens [file] for reading only when it already exists; a missing file is an uninitialized store. */
    private suspend fun existingDatabase(file: File, writable: Boolean = false): ProjectDb? =
        if (file.isFile) openDatabase(file, writable) else null

    private suspend fun requireDatabase(file: File, writable: Boolean = false): ProjectDb =
        existingDatabase(file, writable) ?: fail(ErrorCode.STORE_NOT_INITIALIZED, "This project has no Project DB yet.")

    /** Summary of the store in [file]: revisions, sizes, tables and integrity status. */
    suspend fun deleteStore(file: File): DatastoreSummary = withContext(Dispatchers.IO) {
        val handle = existingDatabase(file) ?: return@withContext DatastoreSummary.empty()
        val size = DatastoreSize(
            FileSizes.lengthOf(file),
            FileSizes.lengthOf(handle.walFile),
            FileSizes.lengthOf(File(file.parentFile, "${file.name}-shm")),
            runCatching { file.absoluteFile.parentFile.usableSpace }.getOrNull(),
        )
        handle.executeRead { connection ->
            val tables = ProjectDatabase.listTables(connection, includeReserved = false, includeLastWriters = false)
            val lastCheck = lastIntegrityCheckQuery(connection)
            DatastoreSummary(
                initialized = true,
                tableCount = tables.size,
                tables = tables.take(SUMMARY_TABLES).map { DatastoreTableRef(it.name, it.owner) },
                tablesTruncated = tables.size > SUMMARY_TABLES,
                dataRevision = ProjectDbSchema.getMetaLong(connection, "data_revision"),
                schemaRevision = ProjectDbSchema.getMetaLong(connection, "schema_revision"),
                databaseBytes = size.databaseBytes,
                walBytes = size.walBytes,
                availableDiskBytes = size.availableDiskBytes,
                capacityState = size.pressureLevel(),
                integrityStatus = when {
                    handle.failure != null -> "failed"
                    lastCheck != null -> "ok"
                    else -> "unchecked"
                },
                latestVerifiedBackupAt = ProjectDbSchema.getMeta(connection, "latest_verified_backup_at")?.toLongOrNull(),
                earliestJournalAt = SqliteConnections.queryString(connection, "SELECT min(at) FROM _ipek_journal")?.toLongOrNull(),
                readOnlyReason = handle.failure?.message,
            )
        }
    }

    /** The tables of the store, with reserved platform tables only when [includeInternal] is set. */
    suspend fun listEntries(file: File, includeInternal: Boolean): List<DatastoreTableInfo> = withContext(Dispatchers.IO) {
        val handle = existingDatabase(file) ?: return@withContext emptyList()
        handle.executeRead { ProjectDatabase.listTables(it, includeReserved = includeInternal) }
    }

    suspend fun countRows(file: File, table: String): Long = withContext(Dispatchers.IO) {
        requireDatabase(file).executeRead { ProjectDatabase.countRows(it, table) }
    }

    /** One keyset page of [table]; a null [cursor] reads the first page. */
    suspend fun scanRows(file: File, table: String, cursor: DatastorePageCursor?, limit: Int): DatastorePage =
        withContext(Dispatchers.IO) {
            requireDatabase(file).executeRead { connection ->
                val revision = ProjectDbSchema.getMetaLong(connection, "schema_revision")
                ProjectDatabase.readPage(connection, table, cursor, limit, revision, QueryLimits.lookup(limit))
            }
        }

    suspend fun tableSchema(file: File, table: String): DatastoreTableSchema = withContext(Dispatchers.IO) {
        requireDatabase(file).executeRead { ProjectDatabase.describeTable(it, table) }
    }

    /** The newest journal entries that touched [table], newest first. */
    suspend fun listChanges(file: File, table: String?, limit: Int): List<ChangeRecord> = withContext(Dispatchers.IO) {
        requireDatabase(file).executeRead { ProjectDatabase.listJournal(it, table, limit) }
    }

    /**
     * Runs SQLite's quick_check and stamps the time of the check. A failed check blocks writes to
     * the store (it turns read-only) when [blockOnFailure] is set.
     */
    suspend fun checkIntegrity(file: File, blockOnFailure: Boolean): DatastoreIntegrityResult = withContext(Dispatchers.IO) {
        val handle = requireDatabase(file)
        val outcome = handle.executeRead(QuickCheckRunner())
        val checkedAt = handle.currentTime()
        val ok = outcome == "ok"
        if (ok) {
            handle.executeWrite(IntegrityStampWriter(checkedAt))
        } else if (blockOnFailure) {
            handle.markFailed(
                DatastoreReadOnlyBlock(
                    ErrorCode.INTEGRITY_CHECK_FAILED,
                    "Project DB failed its integrity check and is read-only.",
                    listOf("Back up the Project DB file, then restore a verified backup over it."),
                ),
            )
        }
        DatastoreIntegrityResult(ok, checkedAt, if (ok) null else outcome, storeReadOnly = !ok && blockOnFailure)
    }

    /**
     * Copies a consistent snapshot of the store to [destination] (VACUUM INTO), verifies the copy
     * with quick_check and returns its receipt.
     */
    suspend fun replaceStore(file: File, destination: File, reason: String): DatastoreBackupReceipt = withContext(Dispatchers.IO) {
        backup(requireDatabase(file), destination, reason)
    }

    private suspend fun backup(handle: ProjectDb, destination: File, reason: String): DatastoreBackupReceipt {
        if (destination.exists()) {
            fail(ErrorCode.INVALID_STORE_PATH, "Backup destination ${destination.path} already exists.")
        }
        destination.absoluteFile.parentFile?.mkdirs()
        // The writer lock keeps the revisions and the copied pages one state; SQLite's online
        // backup copies the pages.
        val revisions = handle.executeWrite { connection ->
            val revisions = ProjectDbSchema.getMetaLong(connection, "data_revision") to
                ProjectDbSchema.getMetaLong(connection, "schema_revision")
            val rc = connection.database.backup("main", destination.absolutePath, null)
            if (rc != org.sqlite.SQLiteErrorCode.SQLITE_OK.code) {
                destination.delete()
                fail(ErrorCode.SNAPSHOT_FAILED, "The Project DB backup failed (SQLite code $rc).")
            }
            revisions
        }
        val quickCheck = SqliteConnections.openQueryOnly(destination).use { QuickCheckRunner().invoke(it) }
        if (quickCheck != "ok") {
            destination.delete()
            fail(ErrorCode.SNAPSHOT_FAILED, "The backup copy failed its integrity check: $quickCheck")
        }
        val createdAt = handle.currentTime()
        handle.executeWrite { ProjectDbSchema.putMeta(it, "latest_verified_backup_at", createdAt.toString()) }
        return DatastoreBackupReceipt(
            path = destination.absolutePath,
            sizeBytes = destination.length(),
            sha256 = ExportFiles.sha256(destination),
            createdAt = createdAt,
            reason = reason,
            sourceDataRevision = revisions.first,
            sourceSchemaRevision = revisions.second,
            quickCheckOk = true,
        )
    }

    /**
     * Writes [table] as CSV to [destination] from one read snapshot. BLOB values are written as
     * base64 when [includeBlobs] is set, else their columns are left out; a text cell that a
     * spreadsheet would run as a formula is written with a leading apostrophe.
     */
    suspend fun exportStore(file: File, table: String, destination: File, includeBlobs: Boolean): DatastoreExportReceipt =
        withContext(Dispatchers.IO) {
            val handle = requireDatabase(file)
            destination.absoluteFile.parentFile?.mkdirs()
            handle.executeRead(ExportTransaction(this@ProjectDbStore, table, destination, !includeBlobs, this))
        }

    /** Table exports on an open connection. */
    internal val stats = ExportFiles

    /** Rolls back the open transaction and rethrows [cause]; a failed rollback closes the connection. */
    internal fun rollbackOrFail(connection: SQLiteConnection, cause: Throwable): Nothing {
        val rollback = runCatching { SqliteConnections.execute(connection, "ROLLBACK") }
        if (rollback.isFailure) {
            runCatching { connection.close() }
            throw java.sql.SQLException("Reader connection is closed after a failed rollback.", cause)
        }
        throw cause
    }

    /** The store's clock. */
    fun clock(): Long = System.currentTimeMillis()

    /** The open store of the project in [projectDir], or null when it has no Project DB yet. */
    suspend fun databaseFor(projectDir: File): ProjectDb? = existingDatabase(File(projectDir, "datastore.db"))

    /** What an owner reset of [owner] would drop, and what blocks it. Writes nothing. */
    suspend fun repairStore(file: File, owner: String): DatastoreOwnerResetPreview = withContext(Dispatchers.IO) {
        requireDatabase(file).executeRead(OwnerResetPreviewLambda(owner))
    }

    /**
     * Drops every table owned by [owner] and its migration records, after a verified recovery
     * snapshot. The revisions must still be the ones the preview showed, and [confirmation] must
     * repeat the owner's name.
     */
    suspend fun runTransaction(
        file: File,
        origin: RunSource,
        owner: String,
        expectedDataRevision: Long,
        expectedSchemaRevision: Long,
        previewed: Boolean,
        confirmation: String,
    ): DatastoreOwnerResetResult = withContext(Dispatchers.IO) {
        if (!previewed) fail(ErrorCode.PREVIEW_REQUIRED, "Preview the owner reset before applying it.")
        if (confirmation != owner) {
            fail(ErrorCode.PREVIEW_REQUIRED, "Type the owner name '$owner' to confirm the reset.")
        }
        val handle = requireDatabase(file, writable = true)
        val snapshot = backup(
            handle,
            File(file.absoluteFile.parentFile, "datastore-backups/owner-reset-${handle.currentTime()}.db"),
            "owner reset: $owner",
        )
        var dropped = emptySet<String>()
        val outcome = ProjectDbWriter.write(
            handle,
            origin,
            "owner_reset",
            cancellationCheck(),
            changesSchema = true,
            expectedDataRevision = expectedDataRevision,
            expectedSchemaRevision = expectedSchemaRevision,
            writtenTables = { dropped },
        ) { connection ->
            val transaction = DatastoreTransaction(connection, mutableSetOf(), Long.MAX_VALUE, { false })
            OwnerResetLambda(owner).invoke(transaction).also { dropped = it.toSet() }
        }
        DatastoreOwnerResetResult(
            owner = owner,
            droppedTables = outcome.value,
            schemaRevision = outcome.schemaRevision,
            dataRevision = outcome.dataRevision,
            journalId = outcome.journalId,
            recoverySnapshot = snapshot,
        )
    }

    /** The data and schema revisions of the store; a missing file is an uninitialized store. */
    suspend fun readStoreRevisions(file: File): DatastoreRevisions = withContext(Dispatchers.IO) {
        val handle = existingDatabase(file) ?: return@withContext DatastoreRevisions(0L, 0L, false)
        handle.executeRead { readRevisions(it) }
    }

    private fun readRevisions(connection: java.sql.Connection) = DatastoreRevisions(
        ProjectDbSchema.getMetaLong(connection, "data_revision"),
        ProjectDbSchema.getMetaLong(connection, "schema_revision"),
        true,
    )

    /**
     * Runs [block] against one read snapshot of the store: every query the block makes through
     * the snapshot sees the same revisions. Only read statements are accepted. Without
     * [fetchRows] the snapshot carries the revisions alone and a query fails.
     */
    suspend fun <T> queryMapped(
        file: File,
        origin: RunSource,
        fetchRows: Boolean,
        block: (ProjectDatastoreSnapshot) -> T,
    ): T = snapshotOf(file, origin, QueryLimits.standard(), fetchRows, false, block)

    /**
     * Runs [block] against one read snapshot of the Project DB of the project at [projectRoot],
     * each query bounded by [limits]. With [includeOperational] the snapshot may also read Ipek's
     * operational projection (runs, run workers, automations and their refresh time); every other
     * reserved name stays refused.
     */
    suspend fun <T> withSnapshot(
        projectRoot: File,
        origin: RunSource,
        limits: QueryLimits,
        includeOperational: Boolean,
        block: (ProjectDatastoreSnapshot) -> T,
    ): T = snapshotOf(storeFile(projectRoot), origin, limits, true, includeOperational, block)

    /** The cursors the operational projection was last rebuilt from; both null before the first rebuild. */
    suspend fun readProjectionCursors(projectRoot: File): DashboardProjectionCursors = withContext(Dispatchers.IO) {
        val handle = existingDatabase(storeFile(projectRoot)) ?: return@withContext DashboardProjectionCursors(null, null)
        handle.executeRead { DashboardProjectionCursors(projectionMeta(it, "runs_cursor"), projectionMeta(it, "automations_cursor")) }
    }

    /**
     * Rewrites the operational projection in one journaled write: the runs with their workers when
     * [DashboardProjectionReplacement.replaceRuns], the automations when
     * [DashboardProjectionReplacement.replaceAutomations], then both cursors and the rebuild time.
     * A project without a Project DB gets one.
     */
    suspend fun replaceProjection(
        projectRoot: File,
        replacement: DashboardProjectionReplacement,
    ): DashboardProjectionWriteResult = withContext(Dispatchers.IO) {
        val handle = openDatabase(storeFile(projectRoot), true)
        val written = buildSet {
            if (replacement.replaceRuns) addAll(listOf("_ipek_runs", "_ipek_run_workers"))
            if (replacement.replaceAutomations) add("_ipek_automations")
            add("_ipek_dashboard_projection_meta")
        }
        val outcome = ProjectDbWriter.write(
            handle,
            RunSource2.EngineSource,
            "dashboard_projection",
            cancellationCheck(),
            writtenTables = { written },
        ) { connection ->
            if (replacement.replaceRuns) {
                connection.update("DELETE FROM _ipek_run_workers", emptyList())
                connection.update("DELETE FROM _ipek_runs", emptyList())
                replacement.runs.forEach { run ->
                    connection.update(
                        "INSERT INTO _ipek_runs(workflow_id, run_id, workflow_name, status, source, schedule_id, " +
                            "occurrence_id, started_at, ended_at, duration_ms, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        listOf(
                            run.workflowId, run.runId, run.workflowName, run.status, run.source, run.scheduleId,
                            run.occurrenceId, run.startedAt, run.endedAt, run.durationMillis, run.updatedAt,
                        ),
                    )
                }
                replacement.workers.forEach { worker ->
                    connection.update(
                        "INSERT INTO _ipek_run_workers(workflow_id, run_id, worker_id, worker_name, status, items_in, " +
                            "items_out, warnings, duration_ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        listOf(
                            worker.workflowId, worker.runId, worker.workerId, worker.workerName, worker.status,
                            worker.itemsIn, worker.itemsOut, worker.warnings, worker.durationMillis,
                        ),
                    )
                }
            }
            if (replacement.replaceAutomations) {
                connection.update("DELETE FROM _ipek_automations", emptyList())
                replacement.automations.forEach { automation ->
                    connection.update(
                        "INSERT INTO _ipek_automations(schedule_id, workflow_id, workflow_name, schedule_name, enabled, " +
                            "next_fire_at, last_fire_at, last_status, rule_summary, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        listOf(
                            automation.scheduleId, automation.workflowId, automation.workflowName, automation.scheduleName,
                            if (automation.enabled) 1 else 0, automation.nextFireAt, automation.lastFireAt,
                            automation.lastStatus, automation.ruleSummary, automation.updatedAt,
                        ),
                    )
                }
            }
            val meta = "INSERT INTO _ipek_dashboard_projection_meta(key, value) VALUES (?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET value = excluded.value"
            connection.update(meta, listOf("runs_cursor", replacement.runCursor))
            connection.update(meta, listOf("automations_cursor", replacement.automationCursor))
            connection.update(meta, listOf("reconciled_at", replacement.reconciledAt.toString()))
        }
        DashboardProjectionWriteResult(replacement.replaceRuns || replacement.replaceAutomations, outcome.dataRevision)
    }

    /**
     * Whether the operational projection can be read: it has been rebuilt at least once and, for
     * [workflowId], holds a run of that workflow.
     */
    suspend fun checkRunAvailable(projectRoot: File, workflowId: String?): Boolean = withContext(Dispatchers.IO) {
        val handle = existingDatabase(storeFile(projectRoot)) ?: return@withContext false
        handle.executeRead { connection ->
            if (projectionMeta(connection, "reconciled_at") == null) return@executeRead false
            workflowId == null || connection.prepareStatement("SELECT 1 FROM _ipek_runs WHERE workflow_id = ? LIMIT 1").use { statement ->
                statement.setString(1, workflowId)
                statement.executeQuery().use { it.next() }
            }
        }
    }

    private fun projectionMeta(connection: java.sql.Connection, key: String): String? =
        connection.prepareStatement("SELECT value FROM _ipek_dashboard_projection_meta WHERE key = ?").use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use { if (it.next()) it.getString(1) else null }
        }

    private fun java.sql.Connection.update(sql: String, params: List<Any?>) {
        prepareStatement(sql).use { statement ->
            DatastoreCodec.bindParameters(statement, params)
            statement.executeUpdate()
        }
    }

    private suspend fun <T> snapshotOf(
        file: File,
        origin: RunSource,
        limits: QueryLimits,
        fetchRows: Boolean,
        includeOperational: Boolean,
        block: (ProjectDatastoreSnapshot) -> T,
    ): T = withContext(Dispatchers.IO) {
        val handle = requireDatabase(file)
        val cancelCheck = cancellationCheck()
        handle.executeRead { connection ->
            SqliteConnections.execute(connection, "BEGIN")
            try {
                val transaction = DatastoreTransaction(connection, mutableSetOf(), Long.MAX_VALUE, cancelCheck)
                val snapshot = ProjectDatastoreSnapshot(readRevisions(connection)) { sql, params ->
                    if (!fetchRows) fail(ErrorCode.SQL_NOT_ALLOWED, "This Project DB snapshot does not return rows.")
                    val analysis = SqlStatementGuard.parseForQuery(sql, allowReserved = includeOperational)
                    if (includeOperational && !analysis.reservedObjectNames.all { it.lowercase() in operationalTables }) {
                        // Any other reserved name is refused with the guard's own reason.
                        SqlStatementGuard.parseForQuery(sql)
                    }
                    DatastoreInputChecks.checkSqlAndParams(sql, params, limits)
                    log.debug { "Project DB read by $origin" }
                    transaction.executeQuery(sql, params, limits)
                }
                try {
                    block(snapshot)
                } finally {
                    snapshot.close()
                }
            } finally {
                runCatching { SqliteConnections.execute(connection, "COMMIT") }
            }
        }
    }

    /** Closes one store handle: checkpoints its WAL and closes its connections. */
    suspend fun closeSession(db: ProjectDb): DatastoreCloseResult {
        handles.remove(db.dbFile.absolutePath, db)
        return db.shutdownGracefully()
    }

    /**
     * Closes every open store, each within [timeoutMillis]; a store that does not close in time is
     * reported as not checkpointed.
     */
    suspend fun closeAllSessions(timeoutMillis: Long): List<DatastoreCloseResult> =
        handles.values.toList().map { db ->
            withTimeoutOrNull(timeoutMillis) { closeSession(db) }
                ?: DatastoreCloseResult(
                    closed = false,
                    checkpointComplete = false,
                    walBytesRemaining = db.walFile.lengthOrZero(),
                    detail = "${db.dbFile.path} did not close within $timeoutMillis ms.",
                )
        }

    private companion object {
        const val CHECKPOINT_EVERY_WRITES = 1000L
        const val SUMMARY_TABLES = 100
    }

    // Worker plug-in access (ProjectDatastoreAdapter): the project's Project DB is `datastore.db` in its root.

    /** Audit log of Project DB activity; worker run receipts go through [record]. */
    val auditLog: KLogger = KotlinLogging.logger("com.quameren.desktop.datastore.ProjectDbAudit")

    private fun storeFile(projectRoot: File) = File(projectRoot, "datastore.db")

    /** The operational projection a dashboard may read when it includes operational data. */
    private val operationalTables = setOf("_ipek_runs", "_ipek_run_workers", "_ipek_automations", "_ipek_dashboard_projection_meta")

    /** Whether the project at [projectRoot] has a Project DB file yet. */
    fun storeExists(projectRoot: File): Boolean = storeFile(projectRoot).isFile

    /** A worker sees every SQL failure as a [DatastoreException], as batches already report them. */
    private inline fun <T> sqlFailuresTranslated(block: () -> T): T =
        try { block() } catch (e: java.sql.SQLException) { throw toWriteException(e) }

    private suspend fun <T> read(projectRoot: File, limits: QueryLimits, sql: String, params: List<Any?>, block: suspend (DatastoreTransaction) -> T): T {
        SqlStatementGuard.parseForQuery(sql)
        DatastoreInputChecks.checkSqlAndParams(sql, params, limits)
        val handle = openDatabase(storeFile(projectRoot), false)
        val deadline = System.nanoTime() + limits.statementTimeoutSeconds * 1_000_000_000L
        val cancelCheck = cancellationCheck()
        return sqlFailuresTranslated { handle.executeRead { block(DatastoreTransaction(it, mutableSetOf(), deadline, cancelCheck)) } }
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
        sqlFailuresTranslated { execute(sql, params, storeFile(projectRoot), null, actor, null, null, null) }

    /** A dashboard action's write: refused unless the data revision is still [expectedDataRevision]. */
    suspend fun executeWrite(
        projectRoot: File,
        source: RunSource,
        sqlTemplate: String,
        parameters: List<Any?>,
        timeoutMillis: Long,
        expectedDataRevision: Long,
    ): DatastoreExecOutcome = sqlFailuresTranslated {
        execute(sqlTemplate, parameters, storeFile(projectRoot), null, source, null, (timeoutMillis + 999) / 1000, null, expectedDataRevision)
    }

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
        val outcome = sqlFailuresTranslated {
            ProjectDbWriter.write(handle, actor, "transaction", cancelCheck) { connection ->
                transaction = DatastoreTransaction(connection, mutableSetOf(), System.nanoTime() + 120_000_000_000L, cancelCheck)
                transactionBody(DatastoreService(transaction, actor, handle::currentTime, DatastoreInputChecks))
            }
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

/** The CSV and checksum helpers of the backup and export paths. */
internal object ExportFiles {
    /** Writes [table] as CSV to [destination] at [schemaRevision]; BLOB columns are left out when [omitBlobs] is set. */
    fun export(connection: java.sql.Connection, table: String, destination: File, schemaRevision: Long, omitBlobs: Boolean): DatastoreExportReceipt {
        val counts = try {
            writeCsv(connection, table, destination, !omitBlobs)
        } catch (t: Throwable) {
            destination.delete()
            throw t
        }
        return DatastoreExportReceipt(
            path = destination.absolutePath,
            table = table,
            rowsWritten = counts.rows,
            sizeBytes = destination.length(),
            sha256 = sha256(destination),
            schemaRevision = schemaRevision,
            createdAt = System.currentTimeMillis(),
            blobColumnsOmitted = counts.omittedBlobColumns,
            formulaCellsNeutralized = counts.neutralized,
        )
    }

    class Counts(val rows: Long, val omittedBlobColumns: List<String>, val neutralized: Long)

    fun sha256(file: File): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun writeCsv(connection: java.sql.Connection, table: String, destination: File, includeBlobs: Boolean): Counts {
        val schema = ProjectDatabase.describeTable(connection, table)
        val blobColumns = schema.columns.filter { it.declaredType.orEmpty().uppercase().contains("BLOB") }.map { it.name }
        val columns = schema.columns.map { it.name }.filter { includeBlobs || it !in blobColumns }
        if (columns.isEmpty()) fail(ErrorCode.NO_SUCH_COLUMN, "Table $table has no columns to export.")
        var rows = 0L
        var neutralized = 0L
        val select = "SELECT " + columns.joinToString { SqlIdentifiers.quoteIdentifier(it) } +
            " FROM " + SqlIdentifiers.quoteIdentifier(table)
        destination.bufferedWriter(Charsets.UTF_8).use { out ->
            out.write(columns.joinToString(",") { quote(it) })
            out.write("\r\n")
            connection.createStatement().use { statement ->
                statement.executeQuery(select).use { rs ->
                    while (rs.next()) {
                        val cells = columns.indices.map { index ->
                            when (val value = rs.getObject(index + 1)) {
                                null -> ""
                                is ByteArray -> java.util.Base64.getEncoder().encodeToString(value)
                                is String -> if (value.isNotEmpty() && value[0] in FORMULA_STARTS) {
                                    neutralized++
                                    "'$value"
                                } else value
                                else -> value.toString()
                            }
                        }
                        out.write(cells.joinToString(",") { quote(it) })
                        out.write("\r\n")
                        rows++
                    }
                }
            }
        }
        return Counts(rows, if (includeBlobs) emptyList() else blobColumns, neutralized)
    }

    private val FORMULA_STARTS = setOf('=', '+', '-', '@', '\t', '\r')

    private fun quote(cell: String): String =
        if (cell.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + cell.replace("\"", "\"\"") + "\"" else cell
}
