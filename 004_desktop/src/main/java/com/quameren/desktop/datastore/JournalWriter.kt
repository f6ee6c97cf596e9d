/*
 * Keeps an audit journal of Project DB operations in the _ipek_journal table and its
 * _ipek_journal_table link table. insertEntry writes one row, reads back its generated id, then
 * batches one link row per written or schema table. recordFailure runs that insert in autocommit
 * mode and only logs errors. prune trims rows by age, then by count, through deleteBatched, and
 * normalizeSql masks quoted text in error summaries before they are stored.
 */
package com.quameren.desktop.datastore

import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.Statement

/** Writes and prunes Project DB journal rows. */
object JournalWriter {
    private val LOG = KotlinLogging.logger {}

    /** Inserts a journal row and its table links, returning the new row id. */
    fun insertEntry(connection: Connection, entry: DatastoreJournalEntry): Long {
        // The 22 placeholders bind by position in the column order below, so adding a column
        // shifts every later index.
        val id = connection.prepareStatement(
            """
            INSERT INTO _ipek_journal (
                at, transaction_id, actor_kind, actor_key, workflow_id, run_id,
                worker_instance_id, worker_type_id, worker_version,
                item_id, item_index, item_key, attempt,
                surface, client, operation, sql_fingerprint, sql_shape,
                rows_affected, status, error_code, error_summary
            ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
            Statement.RETURN_GENERATED_KEYS,
        ).use { ps ->
            ps.setLong(1, entry.at)
            ps.setString(2, entry.transactionId)
            ps.setString(3, entry.actorKind)
            ps.setString(4, entry.actorKey)
            StatementBinder.bind(ps, 5, entry.workflowId)
            StatementBinder.bind(ps, 6, entry.runId)
            StatementBinder.bind(ps, 7, entry.workerInstanceId)
            StatementBinder.bind(ps, 8, entry.workerTypeId)
            StatementBinder.bind(ps, 9, entry.workerVersion)
            StatementBinder.bind(ps, 10, entry.itemId)
            StatementBinder.bind(ps, 11, entry.itemIndex)
            StatementBinder.bind(ps, 12, entry.itemKey)
            StatementBinder.bind(ps, 13, entry.attempt)
            StatementBinder.bind(ps, 14, entry.surface)
            StatementBinder.bind(ps, 15, entry.client)
            ps.setString(16, entry.operation)
            StatementBinder.bind(ps, 17, entry.sqlFingerprint)
            StatementBinder.bind(ps, 18, entry.sqlShape)
            StatementBinder.bind(ps, 19, entry.rowsAffected)
            ps.setString(20, entry.status)
            StatementBinder.bind(ps, 21, entry.errorCode)
            // Only the error summary is normalized: quoted text is masked and the result capped at
            // 200 characters.
            StatementBinder.bind(ps, 22, entry.errorSummary?.let(::normalizeSql))
            ps.executeUpdate()
            // RETURN_GENERATED_KEYS makes the new id readable here; an empty key set fails the
            // check with IllegalStateException.
            ps.generatedKeys.use { keys ->
                check(keys.next()) { "Journal insert produced no row id" }
                keys.getLong(1)
            }
        }
        // No link statement is prepared when both lists are empty; INSERT OR IGNORE drops rows
        // that break a table constraint instead of failing the batch.
        if (entry.writtenTables.isNotEmpty() || entry.schemaTables.isNotEmpty()) {
            connection.prepareStatement(
                "INSERT OR IGNORE INTO _ipek_journal_table(journal_id, table_name, access) VALUES (?,?,?)",
            ).use { ps ->
                for (table in entry.writtenTables) {
                    ps.setLong(1, id)
                    ps.setString(2, table)
                    ps.setString(3, "write")
                    ps.addBatch()
                }
                for (table in entry.schemaTables) {
                    ps.setLong(1, id)
                    ps.setString(2, table)
                    ps.setString(3, "schema")
                    ps.addBatch()
                }
                ps.executeBatch()
            }
        }
        return id
    }

    /** Inserts an entry in autocommit mode; failures are logged, never thrown. */
    fun recordFailure(connection: Connection, entry: DatastoreJournalEntry) {
        runCatching {
            val wasAutoCommit = connection.autoCommit
            // Autocommit makes the insert commit at once; the finally restores the caller's mode
            // even when the insert throws, and runCatching turns any error, including one from the
            // restore, into a warning.
            connection.autoCommit = true
            try {
                insertEntry(connection, entry)
            } finally {
                connection.autoCommit = wasAutoCommit
            }
        }.onFailure { LOG.warn(it) { "Could not record a Project DB failure journal entry" } }
    }

    /** Retention: drop rows older than 90 days, then delete the oldest rows beyond 250 000. */
    fun prune(connection: Connection, now: Long): Int {
        // 90L forces Long math: the cutoff is now minus 7,776,000,000, which would overflow as
        // Int; a null maxRows lets this pass run until a short batch.
        var deleted = deleteBatched(
            connection,
            "DELETE FROM _ipek_journal WHERE id IN " +
                "(SELECT id FROM _ipek_journal WHERE at < ? ORDER BY id LIMIT ?)",
            cutoffAt = now - 90L * 24 * 60 * 60 * 1000,
            maxRows = null,
        )
        // A missing or non-numeric count reads as 0, so the count cap is skipped.
        val count = SqliteConnections.queryString(connection, "SELECT count(*) FROM _ipek_journal")?.toLongOrNull() ?: 0
        // Example: 252,500 rows gives maxRows 2,500, deleted lowest id first in batches of 2,000
        // then 500.
        if (count > 250_000) {
            deleted += deleteBatched(
                connection,
                "DELETE FROM _ipek_journal WHERE id IN (SELECT id FROM _ipek_journal ORDER BY id LIMIT ?)",
                cutoffAt = null,
                maxRows = count - 250_000,
            )
        }
        return deleted
    }

    /**
     * Repeats the DELETE with a LIMIT of at most 2,000 until maxRows are gone or a batch removes
     * fewer rows than asked, then returns the total.
     */
    private fun deleteBatched(connection: Connection, sql: String, cutoffAt: Long?, maxRows: Long?): Int {
        var deleted = 0
        var remaining = maxRows ?: Long.MAX_VALUE
        while (remaining > 0) {
            val batch = minOf(remaining, 2_000).toInt()
            val rows = connection.prepareStatement(sql).use { ps ->
                if (cutoffAt != null) {
                    ps.setLong(1, cutoffAt)
                    ps.setInt(2, batch)
                } else {
                    ps.setInt(1, batch)
                }
                ps.executeUpdate()
            }
            deleted += rows
            // A short batch means no matching rows remain, so no further query is issued.
            if (rows < batch) break
            remaining -= rows
        }
        return deleted
    }

    /** Time of the oldest journal row, or null when there is none. */
    fun oldestEntryTime(connection: Connection): Long? =
        SqliteConnections.queryString(connection, "SELECT min(at) FROM _ipek_journal")?.toLongOrNull()

    /** Journal-form SQL normalization: quoted literals and identifiers become `?`, length is capped. */
    fun normalizeSql(sql: String): String {
        // Each quoted run is masked on its own, so 'O''Brien' becomes '?''?'.
        val replaced = sql
            .replace(Regex("'[^']*'"), "'?'")
            .replace(Regex("\"[^\"]*\""), "\"?\"")
        // Longer text keeps 199 characters plus the ellipsis, so the result is at most 200
        // characters; 250 characters in gives 200 out.
        return if (replaced.length <= 200) replaced else replaced.take(199) + '…'
    }
}
