package com.quameren.desktop.datastore

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectDbStore {
    /** Executes a single write statement against the database file. */
    suspend fun execute(
        sql: String,
        params: List<Any?>,
        file: File,
        idempotencyKey: String?,
        origin: RequestOrigin,
        busyTimeoutMillis: Long?,
        timeoutSeconds: Long?,
        deadlineUnixMicros: Long?
    ): DatastoreExecOutcome = withContext(Dispatchers.IO) {
        val kind = StatementClassifier.classify(sql)
        // Validation runs before the database is opened, so rejected input never opens the file.
        validateStatement(sql, params, ParameterLimits.create())
        val handle = openDatabase(file, true)
        // A key is claimed only when one is supplied; without it the outcome carries no receipt.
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
            connection.execute(kind, sql, params)
        }
        // Reached only when the write returned normally; a thrown failure skips publishing,
        // recording and waiting.
        publishCommit(origin, "execute", result)
        recordWrite(file, result)
        waitForSessionQuiet(handle)
        DatastoreExecOutcome(
            result.value,
            result.durationMillis,
            result.commitId,
            result.revision,
            result.notices,
            idempotency?.receipt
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
        origin: RequestOrigin,
        busyTimeoutMillis: Long?,
        timeoutSeconds: Long?,
        deadlineUnixMicros: Long?
    ): DatastoreBatchOutcome = withContext(Dispatchers.IO) {
        val kind = StatementClassifier.classify(sql)
        validateBatch(sql, parameterSets, maxParameterSets, maxBatchBytes)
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
        } catch (e: DatastoreSqlException) {
            // SQL failures are rethrown as write exceptions so callers see one failure type.
            throw toWriteException(e)
        } catch (e: DatastoreWriteException) {
            // Prefer the translation of an underlying SQL failure found in the cause chain.
            throw generateSequence(e.cause) { it.cause }
                .filterIsInstance<DatastoreSqlException>()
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
            result.durationMillis,
            result.commitId,
            result.revision,
            result.notices,
            idempotency?.receipt
        )
    }
}
