/*
 * Looks up one string value in the _ipek_kv table by namespace and key, using a raw SQLite
 * connection.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal class KvStringQuery(private val namespace: String, private val key: String) {
    suspend fun runOnConnection(connection: SQLiteConnection): String? =
        connection.prepareStatement("SELECT value FROM _ipek_kv WHERE namespace = ? AND key = ?").use { statement ->
            statement.setString(1, namespace)
            statement.setString(2, key)
            // Only the first matching row is read; if no row matches, the result is null.
            statement.executeQuery().use { rows -> if (rows.next()) rows.getString(1) else null }
        }
}
