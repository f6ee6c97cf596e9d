/*
 * Drops every table an owner holds and erases its ownership and migration records, all in one
 * datastore transaction. It returns the dropped table names in drop order. It refuses to do
 * anything if findForeignKeyLinks reports a link into those tables. Otherwise it drops the tables
 * in dependency order so that links among the owner's own tables do not block a drop.
 */
package com.quameren.desktop.datastore

import kotlin.use

internal class OwnerResetLambda(
    private val owner: String,
) : suspend (DatastoreTransaction) -> List<String> {

    private fun formatDependency(link: SchemaMigrator.ForeignKeyLink): CharSequence {
        return "${link.dependent} -> ${link.referenced}"
    }

    override suspend fun invoke(transaction: DatastoreTransaction): List<String> {
        val conn = transaction.connection

        val state = SchemaMigrator.queryOwnerState(conn, owner)
        val ownedTables = state.ownedTables.toSet()

        // Foreign key dependency check
        val externalLinks = SchemaMigrator.findForeignKeyLinks(conn, ownedTables)
        // Any single link blocks the whole reset. Links are listed comma-separated as "dependent
        // -> referenced", for example "orders -> customers, notes -> customers".
        if (externalLinks.isNotEmpty()) {
            val dependencies = externalLinks.joinToString { formatDependency(it) }
            fail(
                ErrorCode.OWNER_RESET_BLOCKED,
                "Tables owned by other workers depend on '$owner': $dependencies.",
                listOf(
                    "Reset or migrate the dependent owner first.",
                    "Ipek will not leave another worker's foreign keys pointing at tables that no longer exist.",
                ),
            )
        }

        // Sort by dependencies
        val orderedTables = SchemaMigrator.sortByDependencies(conn, ownedTables)

        // IF EXISTS skips a recorded table that no longer exists. Each name is quoted, parsed
        // through the statement guard and passed to executeDdl as the table written.
        orderedTables.forEach { tableName ->
            val quoted = SqlIdentifiers.quoteIdentifier(tableName)
            val sql = "DROP TABLE IF EXISTS $quoted"
            transaction.executeDdl(SqlStatementGuard.parseSingle(sql), sql, listOf(tableName))
        }

        // Remove ownership records
        conn.prepareStatement("DELETE FROM _ipek_table_owner WHERE owner = ?").use { stmt ->
            stmt.setString(1, owner)
            // Ownership rows are deleted only after the drops, in the same transaction.
            stmt.executeUpdate()
        }

        // Remove migration records
        conn.prepareStatement("DELETE FROM _ipek_schema_migration WHERE owner = ?").use { stmt ->
            stmt.setString(1, owner)
            // With these rows gone, a later migration run for this owner finds no stored checksums
            // and applies its versions again.
            stmt.executeUpdate()
        }

        // An owner with no tables yields an empty list here; unlike the preview, no error is
        // raised.
        return orderedTables
    }
}
