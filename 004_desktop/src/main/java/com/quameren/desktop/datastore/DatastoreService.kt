/*
 * Checks datastore requests and forwards them to a DatastoreTransaction. SQL calls go through
 * SqlStatementGuard parsing and DatastoreInputChecks before they run, and key-value calls are
 * delegated to KvStore using the same transaction.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreBatchResult
import com.quameren.workerplugin.sdk.datastore.DatastoreResult

class DatastoreService(
    private val transaction: DatastoreTransaction,
    private val settings: RunSource2,
    private val clock: () -> Long,
    private val journal: DatastoreInputChecks,
) {
    fun query(sql: String, params: List<Any?>, maxRows: Int): DatastoreResult {
        // A maxRows above the standard hard cap gets bulk export limits sized to it. Any other
        // value, including zero or a negative one, gets standard limits built from maxRows.
        val limits = if (maxRows > QueryLimits.standard().maxRowsHard) {
            QueryLimits.bulkExport(maxRows)
        } else {
            QueryLimits.standard(maxRows)
        }
        // Called only for its effect and placed before the input checks and execution; its result
        // is not used here.
        SqlStatementGuard.parseForQuery(sql)
        journal.checkSqlAndParams(sql, params, limits)
        return transaction.executeQuery(sql, params, limits)
    }

    fun update(sql: String, params: List<Any?>): Long {
        // The parsed statement goes to the transaction, which records its fingerprint and adds its
        // direct target to the written tables.
        val statement = SqlStatementGuard.parseForExecute(sql)
        journal.checkSqlAndParams(sql, params, QueryLimits.standard())
        return transaction.executeCount(statement, sql, params)
    }

    fun batch(sql: String, batches: List<List<Any?>>): DatastoreBatchResult {
        val statement = SqlStatementGuard.parseForExecute(sql)
        // Accepted row count and byte size of a batch.
        journal.checkBatch(sql, batches, 50000, 67108864L)
        return transaction.executeBatch(statement, sql, batches)
    }

    fun upsert(namespace: String, key: String, value: String): Long =
        KvStore.putValue(transaction, settings, namespace, key, value, clock())

    fun lookupLong(namespace: String, key: String): Long =
        KvStore.deleteValue(transaction, namespace, key)

    fun lookupString(namespace: String, key: String): String? =
        KvStore.findValue(transaction, namespace, key)
}
