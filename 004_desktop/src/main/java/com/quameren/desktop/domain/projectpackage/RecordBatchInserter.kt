package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageTableRecord
import com.quameren.desktop.datastore.DatastoreService
import java.sql.Connection

/**
 * Reads `record`'s rows from [connection] with `SELECT <selectColumns> FROM <table>`,
 * one value per entry of `columns` in order, and inserts them in 500-row
 * batches via [DatastoreService.batch] -- flushing a full batch as soon as it
 * is reached and the final partial batch after the cursor is exhausted.
 * Returns the total number of rows affected.
 */
private class RecordBatchInserter(
    private val connection: Connection,
    private val selectColumns: String,
    private val record: ProjectPackageTableRecord,
    private val columns: List<String>,
    private val label: String,
) {
    /**
     * Rows are read and inserted in one pass, so no more than 500 rows are held in memory at a
     * time.
     */
    suspend fun runInsert(scope: DatastoreService): Long {
        var rowsAffected = 0L
        connection
            .prepareStatement("SELECT $selectColumns FROM ${ProjectPackageImporter.quoteCsvField(record.name)}")
            .use { stmt ->
                stmt
                    .executeQuery()
                    .use { rows ->
                        val pending = ArrayList<List<Any?>>()

                        while (rows.next()) {
                            // JDBC numbers ResultSet columns from 1 in SELECT order,
                            // so entry i of `columns` is column `i + 1` of `rows`.
                            pending +=
                                columns.indices.map { i ->
                                    rows.getObject(i + 1)
                                }

                            // Each flush empties pending, so it never grows past 500. For example,
                            // 1,234 rows go out as batches of 500, 500 and 234.
                            if (pending.size >= 500) {
                                rowsAffected += flushBatch(pending, scope, label)
                            }
                        }

                        // Final partial batch.
                        rowsAffected += flushBatch(pending, scope, label)
                    }
            }

        return rowsAffected
    }

    private fun flushBatch(
        pending: MutableList<List<Any?>>,
        scope: DatastoreService,
        label: String,
    ): Long {
        // If the row count is an exact multiple of 500, or the table is empty, the final flush
        // finds nothing and returns 0 instead of sending an empty batch.
        if (pending.isEmpty()) return 0L
        // toList hands batch its own copy, so the clear below does not touch the rows it was
        // given.
        val affected = scope.batch(label, pending.toList()).rowsAffected
        // If batch throws, the rows stay pending and the exception leaves runInsert after `use`
        // closes the result set and statement.
        pending.clear()
        return affected
    }
}
