/*
 * Returns the stored last integrity check time as a Long, or null when it is absent or not
 * numeric.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

private class IntegrityCheckTimeQuery {
    suspend fun runOnConnection(connection: SQLiteConnection): Long? {
        return ProjectDbSchema.getMeta(connection, "last_integrity_check_at")?.toLongOrNull()
    }
}
