/*
 * Reads the last integrity-check metadata as a Long; null if missing or non-numeric.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal fun lastIntegrityCheckQuery(connection: SQLiteConnection): Long? =
    ProjectDbSchema.getMeta(connection, "last_integrity_check_at")
        ?.toLongOrNull()
