/*
 * Reads a Long from the KV store within an existing transaction.
 */
package com.quameren.desktop.datastore

suspend fun getLong(
    tx: DatastoreTransaction,
    namespace: String,
    key: String,
): Long = KvStore.readLong(tx, namespace, key)
