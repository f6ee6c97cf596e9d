/*
 * Prunes journal rows against the store's clock and logs at debug level only when rows were
 * removed.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal fun journalPruneAction(
    connection: SQLiteConnection,
    store: ProjectDatastore,
) {
    val pruned = JournalWriter.prune(connection, store.clock())
    if (pruned > 0) {
        store.auditLog.debug { "Pruned $pruned Project DB journal row(s)" }
    }
}
