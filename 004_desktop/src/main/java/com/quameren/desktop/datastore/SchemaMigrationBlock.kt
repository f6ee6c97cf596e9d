/*
 * Reads one page from a fixed table, using the optional cursor and mode set at construction.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal class SchemaMigrationBlock(
    private val table: String,
    private val cursor: DatastorePageCursor?,
    private val mode: Int,
) {
    suspend fun runWith(connection: SQLiteConnection): DatastorePage {
        // The schema revision is read anew on each call and passed along with the mode's query
        // limit.
        val revision = ProjectDbSchema.getMetaLong(connection, "schema_revision")
        return ProjectDatabase.readPage(
            connection,
            table,
            cursor,
            mode,
            revision,
            QueryLimits.lookup(mode),
        )
    }
}
