package com.quameren.desktop.datastore

import java.io.File

/**
 * Read a `String` from the per-project KV store. Returns null when the
 * project has no database or the key is absent.
 */
suspend fun ProjectDatastore.get(
    namespace: String,
    key: String,
    projectDir: File,
): String? {
    // Names are checked before the database lookup, so invalid input throws even for a project
    // without a database.
    KvStore.validateNamespace(namespace)
    KvStore.validateKey(key)
    val database = databaseFor(projectDir) ?: return null
    return database.executeRead { connection ->
        connection.prepareStatement("SELECT value FROM _ipek_kv WHERE namespace = ? AND key = ?").use { statement ->
            statement.setString(1, namespace)
            statement.setString(2, key)
            // Only the first matching row is read.
            statement.executeQuery().use { rows ->
                if (rows.next()) rows.getString(1) else null
            }
        }
    }
}
