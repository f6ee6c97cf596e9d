package com.quameren.desktop.datastore

/** Writes a value to the per-project KV store, stamped with the store's clock. */
fun ProjectDatastore.putLong(
    tx: DatastoreTransaction,
    source: RunSource,
    namespace: String,
    key: String,
    value: String,
): Long = KvStore.putValue(tx, source, namespace, key, value, clock())
