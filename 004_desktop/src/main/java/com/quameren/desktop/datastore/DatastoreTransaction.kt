/*
 * Runs SQL on one SQLite connection for a single transaction and keeps its bookkeeping. Every
 * execute method calls ensureActive first, and batches call it again for each 1,000-row chunk.
 * Statement-carrying methods record a fingerprint and a preview and add tables to writtenTables.
 * Counting methods add to the change total. Callers read the results afterwards through fullSql,
 * sqlPreview, requiresCompensation, rowsAffected and schemaChanged.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreBatchResult
import com.quameren.workerplugin.sdk.datastore.DatastoreResult
import org.sqlite.SQLiteConnection
import java.sql.SQLException

class DatastoreTransaction(
    val connection: SQLiteConnection,
    private val temporaryTables: MutableSet<String>,
    private val deadlineNanos: Long,
    private val cancelCheck: () -> Boolean,
) {
    val readTables: MutableSet<String> = linkedSetOf()
    val writtenTables: MutableSet<String> = linkedSetOf()
    private var changeCount: Long = 0
    /**
     * Set only when a call reports more than zero changed rows and never cleared, so one effective
     * write keeps requiresCompensation true for the rest of the transaction.
     */
    private var hasChanges = false

    var schemaChanged: Boolean = false
        private set

    fun requiresCompensation(): Boolean = hasChanges

    fun rowsAffected(): Long = changeCount

    /**
     * Fails if the transaction was cancelled or its deadline has passed.
     * Cancellation is checked first.
     */
    fun ensureActive() {
        if (cancelCheck()) {
            fail(
                ErrorCode.CANCELLED,
                "Project DB transaction was cancelled; it will roll back.",
            )
        }
        if (System.nanoTime() >= deadlineNanos) {
            fail(
                ErrorCode.DEADLINE_EXCEEDED,
                "Project DB transaction exceeded its 120s deadline; it will roll back.",
                listOf(
                    "Keep datastore transactions short: do network, model, and file work before opening one, not inside it.",
                    "Split a very large ingestion across several calls; earlier committed calls survive.",
                ),
            )
        }
    }

    fun recordWrittenTable(table: String) {
        if (SqlStatementGuard.isReservedName(table)) {
            return
        }
        writtenTables.add(table)
    }

    fun executeUpdate(sql: String, params: List<Any?>): Long {
        ensureActive()
        val updated =
            connection.prepareStatement(sql).use { statement ->
                DatastoreCodec.bindParameters(statement, params)
                statement.executeUpdate().toLong()
            }
        // Rows counted here add to rowsAffected, but this path neither records a fingerprint nor
        // adds a table to writtenTables.
        changeCount += updated
        if (updated > 0L) {
            hasChanges = true
        }
        temporaryTables.removeAll { SqlStatementGuard.isReservedName(it) }
        return updated
    }

    fun executeQuery(sql: String, params: List<Any?>, limits: QueryLimits): DatastoreResult {
        ensureActive()
        connection.prepareStatement(sql).use { statement ->
            DatastoreCodec.bindParameters(statement, params)
            statement.executeQuery().use { resultSet ->
                val rows = DatastoreCodec.readRows(resultSet, limits)
                return DatastoreResult(rows.columns, rows.rows, rows.truncated, rows.returnedBytes)
            }
        }
    }

    fun executeDdl(
        statement: SqlAnalysis,
        sql: String,
        tables: Collection<String>,
    ) {
        ensureActive()
        statement.record()
        // Tables are listed as written before the DDL runs, so they stay listed if execution
        // throws; schemaChanged is set only after the DDL succeeds.
        for (table in tables) {
            if (!SqlStatementGuard.isReservedName(table)) {
                writtenTables.add(table)
            }
        }
        connection.createStatement().use { it.execute(sql) }
        schemaChanged = true
    }

    fun executeCount(statement: SqlAnalysis, sql: String, params: List<Any?>): Long {
        ensureActive()
        statement.record()
        statement.directTarget?.let(writtenTables::add)
        val changes = connection.prepareStatement(sql).use { prepared ->
            DatastoreCodec.bindParameters(prepared, params)
            // execute returns true when the statement yields rows, as with a RETURNING clause.
            // Those rows are stepped through before SQLite's changes() is read for the count.
            // Otherwise the JDBC update count is used, and -1 (no count) is clamped to 0.
            if (prepared.execute()) {
                prepared.resultSet.use { resultSet ->
                    while (resultSet.next()) {
                    }
                }
                SqliteConnections.queryString(connection, "SELECT changes()")?.toLongOrNull() ?: 0L
            } else {
                prepared.updateCount.toLong().coerceAtLeast(0)
            }
        }
        changeCount += changes
        if (changes > 0L) {
            hasChanges = true
        }
        return changes
    }

    fun executeBatch(
        statement: SqlAnalysis,
        sql: String,
        batches: List<List<Any?>>,
    ): DatastoreBatchResult {
        ensureActive()
        // An empty batch returns before recording, so it leaves the fingerprint history, previews
        // and written tables untouched.
        if (batches.isEmpty()) {
            return DatastoreBatchResult(0, 0L)
        }
        statement.record()
        statement.directTarget?.let(writtenTables::add)
        var inputRows = 0
        var outputRows = 0L
        connection.prepareStatement(sql).use { prepared ->
            // Each row is executed on its own, so its change count stays observable
            // and a failure reports the index of the failing row.
            batches.chunked(1000).forEach { chunk ->
                ensureActive()
                chunk.forEachIndexed { index, params ->
                    DatastoreCodec.bindParameters(prepared, params)
                    val delta = try {
                        if (prepared.execute()) {
                            prepared.resultSet.use { resultSet ->
                                while (resultSet.next()) {
                                }
                            }
                            SqliteConnections.queryString(connection, "SELECT changes()")
                                ?.toLongOrNull()
                                ?.coerceAtLeast(0L)
                                ?: 0L
                        } else {
                            prepared.updateCount.toLong().coerceAtLeast(0)
                        }
                    } catch (cause: SQLException) {
                        // inputRows counts only finished chunks, so adding the index gives the
                        // row's position in the whole batch: the sixth row of the second chunk
                        // reports 1005.
                        throw BatchFailedException(inputRows + index, cause)
                    }
                    if (delta > 0L) {
                        outputRows += delta
                    }
                }
                inputRows += chunk.size
            }
        }
        // Only positive deltas are summed; a row that changed nothing adds 0 here but still counts
        // as an input row.
        changeCount += outputRows
        if (outputRows > 0L) {
            hasChanges = true
        }
        return DatastoreBatchResult(inputRows, outputRows)
    }

    private val sqlHistory = ArrayList<String>()

    private fun SqlAnalysis.record() {
        // Every recorded statement adds a fingerprint, but only the first 20 add a preview, so
        // sqlPreview can omit later statements.
        sqlHistory.add(fingerprint)
        if (sqlPreviews.size < 20) {
            sqlPreviews.add(canonicalShape)
        }
    }

    /** The single recorded fingerprint, or one combined over all recorded statements. */
    val fullSql: String? get() = when (sqlHistory.size) {
        0 -> null
        // With two fingerprints A then B, the result is the SHA-256 hex of "A\nB", so the order of
        // statements changes the value.
        1 -> sqlHistory.single()
        else -> SqlStatementGuard.sha256Hex(sqlHistory.joinToString("\n"))
    }

    private val sqlPreviews = ArrayList<String>()

    val sqlPreview: String?
        get() = when (sqlPreviews.size) {
            0 -> null
            1 -> sqlPreviews.single()
            else -> sqlPreviews.joinToString(";\n").take(8000)
        }

    companion object
}
