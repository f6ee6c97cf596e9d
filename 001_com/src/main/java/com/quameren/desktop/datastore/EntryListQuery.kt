/*
 * Loads key-value entries from a connection and passes the include-all flag through to EntryLoader
 * unchanged.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

private class EntryListQuery(private val includeAll: Boolean) {
    suspend fun runOnConnection(connection: SQLiteConnection): List<KvEntry> =
        EntryLoader.load(connection, includeAll)
}
