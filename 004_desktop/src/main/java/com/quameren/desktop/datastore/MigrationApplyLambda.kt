/*
 * Applies one owner's migration inside a datastore transaction. It skips a version that is already
 * recorded with a matching checksum and checks the data revision. It then runs each analysed
 * statement with its isolated SQL text, and diffs the schema before and after to update table
 * ownership, record the migration and mark created or dropped tables as written. The lists
 * statements and statementSql are paired by index. The shared started flag turns true only when
 * execution begins, so its holder can tell a skipped migration from one that ran.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import kotlin.jvm.internal.Ref

internal class MigrationApplyLambda(
    private val owner: String,
    private val migration: DatastoreMigration,
    private val dataRevision: Long?,
    private val started: Ref.BooleanRef,
    private val statements: List<SqlAnalysis>,
    private val db: ProjectDb,
    private val runSource: RunSource,
    private val isCancelled: () -> Boolean,
    private val statementSql: List<String>,
) : suspend (DatastoreTransaction) -> Unit {

    override suspend fun invoke(transaction: DatastoreTransaction) {
        val conn = transaction.connection

        // Check idempotency
        val existingChecksum = SchemaMigrator.storedChecksum(conn, owner, migration.version)
        // A stored checksum means this version has already been applied. A different hash of the
        // current SQL means the migration text changed after it was applied, and that is reported
        // instead of running it again.
        if (existingChecksum != null) {
            val expectedChecksum = SchemaMigrator.sha256Hex(migration.sql)
            if (existingChecksum != expectedChecksum) {
                SchemaMigrator.throwChangedMigration(owner, migration.version)
            }
            return
        }

        // Data revision check
        if (dataRevision != null) {
            SchemaMigrator.checkDataRevision(conn, dataRevision)
        }

        // Set only after the skip and revision checks pass, so a skipped or revision-rejected
        // migration leaves it false.
        started.element = true

        // Snapshot taken before any statement runs; the diff below depends on it.
        val before = SchemaMigrator.readSchemaObjects(conn)

        for ((index, statement) in statements.withIndex()) {
            // Cancellation is checked between statements only, so a statement that is already
            // running completes first.
            if (isCancelled()) {
                fail(
                    ErrorCode.CANCELLED,
                    "Migration $owner v${migration.version} was cancelled; it rolled back.",
                )
            }

            // If statementSql is shorter than statements (for example, 3 analyses but 2 SQL
            // strings), index 2 has no text and the migration is reported invalid.
            val sql = statementSql.getOrNull(index) ?: fail(
                ErrorCode.MIGRATION_INVALID,
                "Could not isolate statement ${index + 1} of migration v${migration.version}.",
            )

            // Check ownership before execution
            SchemaMigrator.ensureTableOwner(conn, owner, statement)

            // A schema change passes its table name to executeDdl, and listOfNotNull drops it when
            // null; any other statement passes no tables.
            if (statement.kind.isSchemaChange) {
                transaction.executeDdl(statement, sql, listOfNotNull(statement.schemaTableName))
            } else {
                transaction.executeDdl(statement, sql, emptyList())
            }
        }

        val after = SchemaMigrator.readSchemaObjects(conn)
        val diff = SchemaMigrator.diffSchemas(before, after)
        // Unsupported object changes are rejected before any ownership or migration record is
        // written.
        SchemaMigrator.assertSupportedObjects(diff)

        // Apply ownership changes
        SchemaMigrator.updateTableOwners(conn, owner, migration.version, diff, db.currentTime())

        // Record migration
        SchemaMigrator.recordMigration(conn, owner, migration, runSource, db.currentTime())

        // Both created and dropped tables count as written.
        for (tableName in diff.createdTables) transaction.recordWrittenTable(tableName)
        for (tableName in diff.droppedTables) transaction.recordWrittenTable(tableName)
    }
}
