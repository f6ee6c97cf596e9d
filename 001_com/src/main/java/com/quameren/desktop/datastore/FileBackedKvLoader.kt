/*
 * Reads one string value for a namespace and key from a database file. Both names are validated
 * before the file is opened, and the lookup runs inside a read on that database.
 */
package com.quameren.desktop.datastore

import java.io.File
import kotlinx.coroutines.CoroutineScope

private class FileBackedKvLoader(
    private val namespace: String,
    private val key: String,
    private val repository: CheckpointRepository,
    private val file: File,
) {
    suspend fun runOnScope(scope: CoroutineScope): String? {
        KvQueries.checkNamespace(namespace)
        KvQueries.checkKey(key)
        // If no database can be opened, the result is null, the same as when the row is missing.
        val database = repository.openDatabase(file) ?: return null
        return database.executeRead { connection ->
            KvStringQuery(namespace, key).runOnConnection(connection)
        }
    }
}
