/*
 * Deletes one key from a key-value namespace by forwarding to the datastore service with this
 * adapter's project root and actor.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.datastore.DatastoreExecOutcome
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.workerplugins.adapters.ProjectDatastoreAdapter.KvAdapter

/**
 * Throws ClassCastException before the service call if actor is not a RunSource2.
 */
internal suspend fun ProjectDatastoreAdapter.deleteKvEntry(kv: KvAdapter, key: String): DatastoreExecOutcome =
    service.deleteKeyValue(projectRoot, actor as RunSource2, kv.namespace, key)
