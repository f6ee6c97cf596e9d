/*
 * Runs one parameterized query and passes each row to a suspending callback as it is read. It
 * returns the delivered row count, the counted bytes and whether rows were cut off. A QueryGuard
 * built with the same deadline and cancel check stays open for the whole read. Each row is checked
 * against that deadline and cancel check, a per-value size cap and a total byte budget before
 * delivery.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreRow
import com.quameren.workerplugin.sdk.datastore.DatastoreStreamSummary

import java.util.concurrent.TimeUnit

import org.sqlite.SQLiteConnection

/** Streams read results; a callback failure cancels the read and propagates. */
internal class StreamRead(
    private val limits: QueryLimits,
    private val sql: String,
    private val params: List<Any?>,
    private val cancelCheck: () -> Boolean,
    private val onRow: suspend (DatastoreRow) -> Unit,
) : suspend (SQLiteConnection) -> DatastoreStreamSummary {
    override suspend fun invoke(connection: SQLiteConnection): DatastoreStreamSummary {
        // The same absolute deadline feeds the guard and the per-row check; a 30-second timeout
        // adds 30,000,000,000 ns to now.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(limits.statementTimeoutSeconds.toLong())
        QueryGuard(connection, deadline, cancelCheck).use { guard ->
            try {
                connection.prepareStatement(sql).use { statement ->
                    DatastoreCodec.bindParameters(statement, params)
                    statement.executeQuery().use { rs ->
                        val columns = DatastoreCodec.readColumns(rs)
                        var rowCount = 0L
                        var bytes = 0L
                        var truncated = false
                        while (rs.next()) {
                            // This is reached only after next() finds another row, so with maxRows
                            // 100 and exactly 100 rows the loop ends through next() and truncated
                            // stays false.
                            if (rowCount >= limits.maxRows) {
                                truncated = true
                                break
                            }
                            if (cancelCheck()) fail(ErrorCode.CANCELLED, "Streaming read was cancelled.")
                            if (System.nanoTime() >= deadline) {
                                fail(
                                    ErrorCode.DEADLINE_EXCEEDED,
                                    "Streaming read exceeded its deadline after $rowCount rows.",
                                )
                            }
                            // JDBC column indexes are 1-based, hence it + 1.
                            val values = columns.indices.map { DatastoreCodec.normalizeValue(rs.getObject(it + 1)) }
                            for (value in values) {
                                val size = DatastoreCodec.sizeOf(value)
                                if (size > limits.maxCellBytes) {
                                    fail(
                                        ErrorCode.LIMIT_EXCEEDED,
                                        "A single value exceeded the ${limits.maxCellBytes}-byte cell limit.",
                                    )
                                }
                                bytes += size
                            }
                            // The whole row is counted before this check, so a crossing row is
                            // never delivered. With a budget of 1000, 990 bytes so far and a
                            // 20-byte row, the total is 1010 and the read fails; the message's
                            // count covers delivered rows only.
                            if (bytes > limits.maxReturnedBytes) {
                                fail(
                                    ErrorCode.LIMIT_EXCEEDED,
                                    "Streaming read exceeded its ${limits.maxReturnedBytes}-byte budget after " +
                                        "$rowCount rows.",
                                )
                            }
                            onRow(DatastoreRow(columns = columns, values = values))
                            // The count is raised only after onRow returns, so a row whose
                            // callback throws is not counted.
                            rowCount++
                        }
                        return DatastoreStreamSummary(rowCount, bytes, truncated)
                    }
                }
            } catch (t: Throwable) {
                // Errors from fail calls, from JDBC and from onRow all pass through the guard's
                // translation before being rethrown.
                throw DatastoreThrowables.withoutDuplicateSuppression(guard.translate(t))
            }
        }
    }
}
