/*
 * Upserts a string value for a namespace and key inside a KV transaction. The row is stamped with
 * the current time from the repository clock, and the Long result of the upsert is returned.
 */
package com.quameren.desktop.datastore

private class KvTimestampedWriter(
    private val record: KeyValueRecord,
    private val namespace: String,
    private val key: String,
    private val value: String,
    private val repository: CheckpointRepository,
) {
    suspend fun runOnTransaction(transaction: KvTransaction): Long {
        return KvQueries.upsert(transaction, record, namespace, key, value, clockOf(repository).invoke())
    }
}
