/*
 * Stores a value under a key in the namespace via the datastore service and returns the service's
 * outcome unchanged.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.datastore.DatastoreExecOutcome
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.workerplugins.adapters.ProjectDatastoreAdapter.KvAdapter

/**
 * If actor is not a RunSource2, the cast throws before any write is attempted.
 */
internal suspend fun ProjectDatastoreAdapter.putKvEntry(kv: KvAdapter, key: String, value: String): DatastoreExecOutcome =
    service.putKeyValue(projectRoot, actor as RunSource2, kv.namespace, key, value)
