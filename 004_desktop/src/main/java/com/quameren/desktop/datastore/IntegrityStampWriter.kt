package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

/** Stores the stamp of the last integrity check. */
internal class IntegrityStampWriter(
    private val label: Long,
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(connection: SQLiteConnection) {
        // Meta values are strings, so the label is stored as decimal text.
        ProjectDbSchema.putMeta(connection, "last_integrity_check_at", label.toString())
    }
}
