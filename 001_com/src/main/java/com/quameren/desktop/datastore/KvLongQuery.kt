/*
 * Reads a Long value for a namespace and key inside a KV transaction.
 */
package com.quameren.desktop.datastore

private class KvLongQuery(private val namespace: String, private val key: String) {
    suspend fun runOnTransaction(transaction: KvTransaction): Long =
        KvQueries.readLong(transaction, namespace, key)
}
