/*
 * Applies SchemaMigrator's migrations to the given SQLite connection.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

private class DatabaseMaintenanceStep {
    suspend fun runOnConnection(connection: SQLiteConnection) {
        SchemaMigrator.migrate(connection)
    }
}
