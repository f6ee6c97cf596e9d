/*
 * Reads, for one owner, each applied migration version and the SHA-256 checksum text recorded for
 * it, returning them as a map from version to checksum.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection
import kotlin.use

internal class AppliedChecksumsLambda(
    private val owner: String,
) : suspend (SQLiteConnection) -> HashMap<Int, String> {

    override suspend fun invoke(connection: SQLiteConnection): HashMap<Int, String> {
        val conn = connection
        val checksums = HashMap<Int, String>()
        conn.prepareStatement("SELECT version, checksum_sha256 FROM _ipek_schema_migration WHERE owner = ?").use { stmt ->
            stmt.setString(1, owner)
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    // If two rows share a version, the later row read overwrites the earlier
                    // entry.
                    checksums[rs.getInt(1)] = rs.getString(2)
                }
            }
        }
        // The map is empty when the owner has no recorded migrations.
        return checksums
    }
}
