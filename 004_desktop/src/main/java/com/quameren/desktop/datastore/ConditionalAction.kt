/*
 * Runs initialization on the given connection only when the database isn't yet ready.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal fun ensureInitializedActionInTransaction(
    file: ProjectDb,
    connection: SQLiteConnection,
) {
    if (!file.ready) {
        file.initialize(connection)
    }
}
