package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

/** Runs SQLite's quick_check, reporting at most one problem. */
internal class QuickCheckRunner : suspend (SQLiteConnection) -> String {
    /**
     * With a limit of 1, quick_check returns either "ok" or the first problem.
     */
    override suspend fun invoke(connection: SQLiteConnection): String =
        SqliteConnections.queryString(connection, "PRAGMA quick_check(1)").orEmpty()
}
