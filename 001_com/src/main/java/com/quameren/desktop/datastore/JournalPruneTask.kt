/*
 * Prunes Project DB journal rows against the repository clock's current time and logs a debug line
 * only when at least one row was removed.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

private class JournalPruneTask(private val repository: CheckpointRepository) {
    suspend fun runOnConnection(connection: SQLiteConnection) {
        val pruned = JournalPruner.prune(connection, clockOf(repository).invoke())
        if (pruned > 0) loggerOf(repository).debug { "Pruned $pruned Project DB journal row(s)" }
    }
}
