/*
 * Builds a read-only preview of an owner reset on a reader connection. The preview lists the
 * owner's tables with row counts, the foreign-key blockers, the current migration version, and the
 * schema and data revisions. All reads run inside one explicit transaction so they see a single
 * database state. Any failure rolls back, and if the rollback itself fails, the connection is
 * closed.
 */
package com.quameren.desktop.datastore

import java.sql.SQLException
import org.sqlite.SQLiteConnection

internal class OwnerResetPreviewLambda(
    private val owner: String,
) : suspend (SQLiteConnection) -> DatastoreOwnerResetPreview {

    override suspend fun invoke(connection: SQLiteConnection): DatastoreOwnerResetPreview {
        val conn = connection

        // The transaction is opened by hand, so every exit path below must end in COMMIT or
        // ROLLBACK.
        SqliteConnections.execute(conn, "BEGIN")
        try {
            val state = SchemaMigrator.queryOwnerState(conn, owner)
            // An owner with no tables and version 0 is treated as unknown and rejected. An owner
            // with a version but no tables still gets a preview.
            if (state.ownedTables.isEmpty() && state.currentVersion == 0) {
                fail(
                    ErrorCode.SCHEMA_OWNER_CONFLICT,
                    "No Project DB schema is owned by '$owner'.",
                    listOf("Check the owner name in the Project DB schema tab."),
                )
            }

            val ownedTables = state.ownedTables.toSet()

            // Keeps the order of state.ownedTables.
            val rowCounts = state.ownedTables.map { tableName ->
                // The row count stays null when counting fails
                val count = runCatching { ProjectDatabase.countRows(conn, tableName) }.getOrNull()
                DatastoreOwnerResetTable(name = tableName, rowCount = count)
            }

            // Unlike the reset, blockers are returned here, not raised as an error.
            val blockers = SchemaMigrator.findForeignKeyLinks(conn, ownedTables).map { link ->
                DatastoreOwnerResetBlocker(
                    dependentTable = link.dependent,
                    referencedTable = link.referenced,
                )
            }

            val preview = DatastoreOwnerResetPreview(
                owner = owner,
                migrationVersion = state.currentVersion,
                tables = rowCounts,
                blockers = blockers,
                schemaRevision = state.schemaRevision,
                dataRevision = state.dataRevision,
            )

            SqliteConnections.execute(conn, "COMMIT")

            return preview
        } catch (t: Throwable) {
            // If ROLLBACK itself fails, the connection may still hold an open transaction, so it
            // is closed and the original error is wrapped. Otherwise the original error is
            // rethrown unchanged.
            val cleanup = runCatching { SqliteConnections.execute(conn, "ROLLBACK") }
            if (cleanup.isFailure) {
                runCatching { conn.close() }
                throw SQLException("Reader connection is closed after owner-reset preview cleanup failed.", t)
            }
            throw t
        }
    }
}
