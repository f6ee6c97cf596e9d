/*
 * Runs database initialization on the given connection, but only while the database does not
 * report itself opened.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

private class ConditionalInitStep(private val database: ProjectDatabase) {
    suspend fun runOnConnection(connection: SQLiteConnection) {
        if (!database.isOpened) database.initialize(connection)
    }
}
