/*
 * Reads one key-value entry through the datastore service, scoped to the adapter's project root
 * and the given namespace.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.workerplugins.adapters.ProjectDatastoreAdapter.KvAdapter

/**
 * A null result passes straight through to the caller.
 */
internal suspend fun ProjectDatastoreAdapter.getKvEntry(kv: KvAdapter, key: String): String? =
    service.getKeyValue(projectRoot, actor as RunSource2, kv.namespace, key)
