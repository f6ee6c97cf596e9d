/*
 * Applies an ordered, numbered list of SQL migrations for one owner to a SQLite project database,
 * and can later remove everything that owner created. applyMigrations validates the list, compares
 * recorded SHA-256 checksums to find pending versions, then hands each one to applyMigration,
 * which parses and splits the SQL, checks table ownership, executes it, diffs the schema before
 * and after, and records the version and table owners inside one ProjectDbWriter.write block. Two
 * metadata tables, one listing applied migrations per owner and one mapping tables to owners, are
 * the state every path reads and updates. Destructive migrations and owner resets first get a
 * recovery snapshot from a caller-supplied callback, and stop if the database's revisions have
 * moved past what that snapshot captured.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.workerplugin.sdk.datastore.DatastoreMigrationResult
import io.github.oshai.kotlinlogging.KotlinLogging
import java.security.MessageDigest
import java.sql.Connection

/**
 * Applies and validates one owner's schema migrations.
 *
 * A migration that has been applied to a project is recorded with the checksum
 * of its SQL. An applied migration whose SQL has since changed is reported and
 * never re-run.
 */
object SchemaMigrator {
    private val logger = KotlinLogging.logger {}

    /**
     * Apply every pending migration for the owner of [source]. A destructive
     * migration only runs after [onSnapshot] produced a recovery snapshot.
     */
    suspend fun applyMigrations(
        store: ProjectDb,
        context: ProjectDbContext,
        source: RunSource,
        migrations: List<DatastoreMigration>,
        isCancelled: () -> Boolean,
        onSnapshot: suspend (String) -> DatastoreBackupReceipt?,
    ): DatastoreMigrationResult {
        // A source with no scope cannot own migrations, so the run stops before anything is read.
        val owner = source.scope
            ?: fail(ErrorCode.SCHEMA_OWNER_CONFLICT, "This caller cannot own Project DB schema.")
        // Validation runs before any database read, so a malformed list fails without touching the
        // store.
        validateMigrations(migrations)
        // Checksums are read outside the write; applyMigration re-reads them inside its write, so
        // a version applied by someone else in between is caught there.
        val applied = readAppliedChecksums(store, owner)
        // This throws on the first applied version whose SQL hash no longer matches, so an edited
        // history aborts the whole run before any pending migration executes.
        val pending = pendingMigrations(owner, migrations, applied)
        // With nothing pending, every supplied version is reported as skipped, the applied list is
        // empty, and no snapshot path is returned.
        if (pending.isEmpty()) {
            val state = readOwnerState(store, owner)
            return DatastoreMigrationResult(
                owner,
                emptyList(),
                migrations.map { it.version },
                state.currentVersion,
                state.schemaRevision,
                state.ownedTables,
            )
        }

        // Holds the receipt of the most recent destructive migration; with several destructive
        // versions, only the last snapshot's path reaches the result.
        var snapshot: DatastoreBackupReceipt? = null
        val appliedVersions = ArrayList<Int>()
        for (migration in pending) {
            // Only destructive migrations get a snapshot, and its data revision travels into
            // applyMigration so the write can confirm that no rows changed after the snapshot was
            // taken.
            val recoverySourceRevision = if (migration.allowDestructive) {
                val receipt = onSnapshot("before destructive migration v${migration.version} for $owner")
                    ?: fail(
                        ErrorCode.SNAPSHOT_FAILED,
                        "A destructive migration for '$owner' needs a verified recovery snapshot, and one could not be created.",
                        details = listOf(
                            "Free disk space and retry.",
                            "Ipek refuses destructive schema changes it cannot back out of.",
                        ),
                    )
                snapshot = receipt
                receipt.sourceDataRevision
            } else {
                null
            }
            // A false return means another writer recorded this version between the read and the
            // write, so it is left out of appliedVersions.
            if (applyMigration(store, source, owner, migration, isCancelled, recoverySourceRevision)) {
                appliedVersions += migration.version
            }
        }

        val state = readOwnerState(store, owner)
        logger.info {
            "Applied Project DB migrations; owner=$owner, versions=$appliedVersions, schemaRevision=${state.schemaRevision}"
        }
        // The skipped list is every supplied version minus those applied now; for example,
        // supplied 1..3 with 1 already recorded and 2 and 3 applied gives skipped [1].
        return DatastoreMigrationResult(
            owner,
            appliedVersions,
            migrations.map { it.version } - appliedVersions.toSet(),
            state.currentVersion,
            state.schemaRevision,
            state.ownedTables,
            snapshot?.path,
        )
    }

    /** Lowercase hex SHA-256 over the UTF-8 bytes of normalized SQL. */
    fun sha256Hex(text: String): String {
        // CRLF and lone CR become LF before hashing, so "a\r\nb" and "a\nb" produce the same
        // checksum and line-ending changes do not count as edited SQL.
        val normalized = text.replace("\r\n", "\n").replace("\r", "\n")
        return MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    // --- Manifest validation ---------------------------------------------

    private fun validateMigrations(migrations: List<DatastoreMigration>) {
        // Checks run in a fixed order: empty list, non-positive versions, duplicates, ordering,
        // then gaps; the first failure wins.
        if (migrations.isEmpty()) {
            fail(ErrorCode.MIGRATION_INVALID, "No migrations were supplied.")
        }
        val versions = migrations.map { it.version }
        versions.firstOrNull { it <= 0 }?.let {
            fail(ErrorCode.MIGRATION_INVALID, "Migration versions must be positive; found $it.")
        }
        // Counts each version and keeps those seen more than once; [1, 1, 2] reports [1].
        val duplicates = versions.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        if (duplicates.isNotEmpty()) {
            fail(ErrorCode.MIGRATION_INVALID, "Duplicate migration versions: ${duplicates.sorted()}.")
        }
        // Comparing the list with its sorted copy rejects any out-of-order list, such as [2, 1].
        if (versions != versions.sorted()) {
            fail(ErrorCode.MIGRATION_INVALID, "Migrations must be listed in ascending version order.")
        }
        // After the earlier checks, the versions must be exactly 1, 2, 3 and so on; [1, 2, 4]
        // fails here because index 2 expects 3.
        versions.forEachIndexed { index, version ->
            val expected = index + 1
            if (version != expected) {
                fail(
                    ErrorCode.MIGRATION_GAP,
                    "Migration versions must run 1..${versions.size} with no gaps; found $version where $expected was expected.",
                    details = listOf(
                        "Keep the full ordered history in worker source. A fresh project replays it from version 1, so a missing version cannot be reconstructed.",
                    ),
                )
            }
        }
    }

    // --- State reads ------------------------------------------------------

    internal data class OwnerState(
        val currentVersion: Int,
        val schemaRevision: Long,
        val dataRevision: Long,
        val ownedTables: List<String>,
    )

    private suspend fun readOwnerState(store: ProjectDb, owner: String): OwnerState = store.executeRead { connection ->
        queryOwnerState(connection, owner)
    }

    internal fun queryOwnerState(connection: Connection, owner: String): OwnerState {
        // An owner with no recorded migrations gets 0 from coalesce, which the reset path uses to
        // tell that the owner has no schema.
        val currentVersion = connection.prepareStatement(
            "SELECT coalesce(max(version), 0) FROM _ipek_schema_migration WHERE owner = ?",
        ).use { statement ->
            statement.setString(1, owner)
            statement.executeQuery().use { if (it.next()) it.getInt(1) else 0 }
        }
        val ownedTables = connection.prepareStatement(
            "SELECT table_name FROM _ipek_table_owner WHERE owner = ? ORDER BY table_name",
        ).use { statement ->
            statement.setString(1, owner)
            statement.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
        }
        // Both revision counters come from the shared metadata rather than from this owner's rows,
        // so any write to the project moves them.
        return OwnerState(
            currentVersion = currentVersion,
            schemaRevision = ProjectDbSchema.getMetaLong(connection, "schema_revision"),
            dataRevision = ProjectDbSchema.getMetaLong(connection, "data_revision"),
            ownedTables = ownedTables,
        )
    }

    private suspend fun readAppliedChecksums(store: ProjectDb, owner: String): Map<Int, String> =
        store.executeRead { connection -> queryChecksumsFor(connection, owner) }

    /**
     * Keys are versions and values are the stored hex checksums, later compared against sha256Hex
     * of the supplied SQL.
     */
    private fun queryChecksumsFor(connection: Connection, owner: String): Map<Int, String> {
        val checksums = LinkedHashMap<Int, String>()
        connection.prepareStatement(
            "SELECT version, checksum_sha256 FROM _ipek_schema_migration WHERE owner = ?",
        ).use { statement ->
            statement.setString(1, owner)
            statement.executeQuery().use { rs ->
                while (rs.next()) checksums[rs.getInt(1)] = rs.getString(2)
            }
        }
        return checksums
    }

    /**
     * Returns null when this owner has no record for the version, which applyMigration treats as
     * not yet applied.
     */
    internal fun storedChecksum(connection: Connection, owner: String, version: Int): String? =
        connection.prepareStatement(
            "SELECT checksum_sha256 FROM _ipek_schema_migration WHERE owner = ? AND version = ?",
        ).use { statement ->
            statement.setString(1, owner)
            statement.setInt(2, version)
            statement.executeQuery().use { if (it.next()) it.getString(1) else null }
        }

    /**
     * Resolve which migrations still need to run, verifying the ones already
     * applied.
     *
     * An applied migration whose recorded checksum no longer matches its SQL
     * aborts the run.
     */
    private fun pendingMigrations(
        owner: String,
        migrations: List<DatastoreMigration>,
        applied: Map<Int, String>,
    ): List<DatastoreMigration> {
        // Keeps the supplied ascending order, so pending migrations run lowest version first.
        val pending = mutableListOf<DatastoreMigration>()
        for (migration in migrations) {
            val recorded = applied[migration.version]
            val current = sha256Hex(migration.sql)
            // A version with no recorded checksum is pending; a matching checksum means it is
            // already applied and is left out.
            if (recorded == null) {
                pending += migration
            } else if (recorded != current) {
                throwChangedMigration(owner, migration.version)
            }
        }
        return pending
    }

    /**
     * Declared Nothing so callers can use it in expression position; it always throws through
     * fail.
     */
    internal fun throwChangedMigration(owner: String, version: Int): Nothing = fail(
        ErrorCode.MIGRATION_CHANGED,
        "Migration $owner v$version has already been applied to this project with different SQL. " +
            "Ipek will not silently re-run an edited migration.",
        details = listOf(
            "For an established schema: leave v$version as it was and add a new migration with the change.",
            "While iterating on disposable development data: reset the schema owned by '$owner' from Project DB, which takes a recovery snapshot first.",
        ),
    )

    // --- Dependency ordering and FK awareness ------------------------------

    internal data class ForeignKeyLink(val dependent: String, val referenced: String)

    /** Foreign keys from tables outside [tables] that point into it. */
    internal fun findForeignKeyLinks(connection: Connection, tables: Set<String>): List<ForeignKeyLink> {
        // Only tables outside the set are scanned, because references between tables inside the
        // set are handled by the drop order instead.
        if (tables.isEmpty()) return emptyList()
        val links = mutableListOf<ForeignKeyLink>()
        for (dependent in listTables(connection)) {
            // Each remaining table's own foreign keys are read, and a link is kept only when the
            // referenced table is in the set.
            if (dependent in tables) continue
            for (referenced in listForeignKeyTables(connection, dependent)) {
                if (referenced in tables) links += ForeignKeyLink(dependent, referenced)
            }
        }
        return links
    }

    private fun listTables(connection: Connection): List<String> = connection.createStatement().use { statement ->
        statement.executeQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'",
        ).use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
    }

    private fun listForeignKeyTables(connection: Connection, table: String): List<String> = runCatching {
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA foreign_key_list(${SqlIdentifiers.quoteIdentifier(table)})").use { rs ->
                buildList { while (rs.next()) add(rs.getString("table")) }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Order tables so each comes before every table its foreign keys point at,
     * which is a safe order for dropping them. Tables in a cycle are appended
     * in sorted order.
     */
    internal fun sortByDependencies(connection: Connection, tables: Set<String>): List<String> {
        // Maps each table to the tables in the set it references, ignoring self-references and
        // tables outside the set.
        val dependencies = tables.associateWith { table ->
            listForeignKeyTables(connection, table).filter { it in tables && it != table }.toSet()
        }
        val ordered = mutableListOf<String>()
        val remaining = tables.toMutableSet()
        while (remaining.isNotEmpty()) {
            // A table is ready when no other remaining table references it; with a referencing b
            // and b referencing c, the rounds give [a], then [b], then [c].
            val ready = remaining.filter { table ->
                remaining.none { other -> other != table && table in dependencies[other].orEmpty() }
            }
            // If every remaining table is referenced by another, as with a referencing b and b
            // referencing a, no progress is possible and the rest is appended alphabetically.
            if (ready.isEmpty()) {
                // A cycle: keep the rest in a stable order.
                ordered += remaining.sorted()
                break
            }
            ordered += ready.sorted()
            remaining.removeAll(ready.toSet())
        }
        return ordered
    }

    // --- Schema diff -------------------------------------------------------

    data class SchemaObject(val type: String, private val name: String, val tableName: String?)

    /**
     * Objects are keyed by name, and SQLite's internal sqlite_ names are left out, so these names
     * never appear in a diff.
     */
    fun readSchemaObjects(connection: Connection): Map<String, SchemaObject> {
        val objects = LinkedHashMap<String, SchemaObject>()
        connection.createStatement().use { statement ->
            statement.executeQuery(
                "SELECT type, name, tbl_name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%'",
            ).use { rs ->
                while (rs.next()) {
                    val name = rs.getString(2)
                    objects[name] = SchemaObject(type = rs.getString(1), name = name, tableName = rs.getString(3))
                }
            }
        }
        return objects
    }

    data class SchemaDiff(
        val createdTables: Set<String>,
        val createdIndexes: Set<String>,
        val droppedTables: Set<String>,
        private val droppedIndexes: Set<String>,
        val createdOther: Map<String, String>,
        private val indexTables: Map<String, String>,
    )

    /**
     * The diff compares names only, so an object dropped and recreated under the same name inside
     * one migration shows as neither created nor dropped.
     */
    fun diffSchemas(
        before: Map<String, SchemaObject>,
        after: Map<String, SchemaObject>,
    ): SchemaDiff {
        /**
         * For example, before {t, i} and after {t, u, v} with u a table and v a trigger give
         * createdTables {u} and createdOther {v to trigger}.
         */
        val created = after.keys - before.keys
        val dropped = before.keys - after.keys
        return SchemaDiff(
            createdTables = created.filter { after.getValue(it).type == "table" }.toSortedSet(),
            createdIndexes = created.filter { after.getValue(it).type == "index" }.toSortedSet(),
            droppedTables = dropped.filter { before.getValue(it).type == "table" }.toSortedSet(),
            droppedIndexes = dropped.filter { before.getValue(it).type == "index" }.toSortedSet(),
            createdOther = created.filter { after.getValue(it).type !in setOf("table", "index") }
                .associateWith { after.getValue(it).type },
            indexTables = created.filter { after.getValue(it).type == "index" }
                .associateWith { after.getValue(it).tableName.orEmpty() },
        )
    }

    /**
     * Runs after the migration's statements have executed, so a failure here surfaces from inside
     * the write that ran them.
     */
    internal fun assertSupportedObjects(diff: SchemaDiff) {
        if (diff.createdOther.isNotEmpty()) {
            val describe = diff.createdOther.entries.joinToString(", ") { "${it.key} (${it.value})" }
            fail(
                ErrorCode.SQL_NOT_ALLOWED,
                "Migration created unsupported object(s): $describe.",
                details = listOf("Project DB supports tables and indexes in V1."),
            )
        }
        // Newly created table and index names are also checked against reserved names, covering
        // names the per-statement check did not resolve.
        val reserved = (diff.createdTables + diff.createdIndexes).filter { SqlStatementGuard.isReservedName(it) }
        if (reserved.isNotEmpty()) {
            fail(ErrorCode.RESERVED_OBJECT, "Migration created reserved object(s): ${reserved.joinToString(", ")}.")
        }
    }

    // --- Table ownership --------------------------------------------------

    /** The table an index dropped by [analysis] belongs to, or null for any other statement. */
    private fun lookupIndexTable(connection: Connection, analysis: SqlAnalysis): String? {
        // Only DROP INDEX statements need this lookup, because their analysis names the index
        // rather than the table.
        if (analysis.kind != SqlStatementKind.DROP_INDEX) return null
        val indexName = analysis.schemaObjectName ?: return null
        return connection.prepareStatement(
            "SELECT tbl_name FROM sqlite_master WHERE type = 'index' AND name = ? COLLATE NOCASE",
        ).use { statement ->
            statement.setString(1, indexName)
            statement.executeQuery().use { if (it.next()) it.getString(1) else null }
        }
    }

    /** Reject the statement if it would change the schema of a table another owner holds. */
    internal fun ensureTableOwner(connection: Connection, owner: String, analysis: SqlAnalysis) {
        // The table is resolved from the statement's schema table, then a dropped index's table,
        // then its direct target; if none resolves, nothing is checked.
        val table = analysis.schemaTableName
            ?: lookupIndexTable(connection, analysis)
            ?: analysis.directTarget
            ?: return
        if (SqlStatementGuard.isReservedName(table)) {
            fail(ErrorCode.RESERVED_OBJECT, "'$table' is reserved for Ipek.")
        }

        // A table with no owner record, such as one not yet created, passes, so a migration may
        // create new tables freely.
        val recorded = queryTableOwner(connection, table) ?: return
        if (recorded == owner) return
        // Statements of this kind may touch a table another owner holds.
        if (analysis.kind.allowsSharedTable) return

        fail(
            ErrorCode.SCHEMA_OWNER_CONFLICT,
            "Table '$table' is owned by '$recorded'; '$owner' cannot change its schema.",
            details = listOf(
                "Add the change to '$recorded''s own migration list instead.",
                "Other workers may read and write a documented shared table; only its owner evolves it.",
            ),
        )
    }

    private fun queryTableOwner(connection: Connection, table: String): String? =
        connection.prepareStatement(
            "SELECT owner FROM _ipek_table_owner WHERE table_name = ? COLLATE NOCASE",
        ).use { statement ->
            statement.setString(1, table)
            statement.executeQuery().use { if (it.next()) it.getString(1) else null }
        }

    /**
     * Created tables are inserted with this owner; if a row already exists, only the version and
     * time are updated, and its recorded owner stays.
     */
    internal fun updateTableOwners(
        connection: Connection,
        owner: String,
        version: Int,
        diff: SchemaDiff,
        now: Long,
    ) {
        // A new table gets both introduced and last schema version set to this migration's
        // version.
        for (table in diff.createdTables) {
            connection.prepareStatement(
                "INSERT INTO _ipek_table_owner(table_name, owner, introduced_version, last_schema_version, updated_at) VALUES (?,?,?,?,?) ON CONFLICT(table_name) DO UPDATE SET last_schema_version = excluded.last_schema_version, updated_at = excluded.updated_at",
            ).use { statement ->
                statement.setString(1, table)
                statement.setString(2, owner)
                statement.setInt(3, version)
                statement.setInt(4, version)
                statement.setLong(5, now)
                statement.executeUpdate()
            }
        }
        // Ownership rows are removed only when they belong to this owner, so dropping another
        // owner's table leaves that owner's record in place.
        for (table in diff.droppedTables) {
            connection.prepareStatement(
                "DELETE FROM _ipek_table_owner WHERE table_name = ? COLLATE NOCASE AND owner = ?",
            ).use { statement ->
                statement.setString(1, table)
                statement.setString(2, owner)
                statement.executeUpdate()
            }
        }
        // Bump the schema version on every table this owner still holds.
        connection.prepareStatement(
            "UPDATE _ipek_table_owner SET last_schema_version = ?, updated_at = ? WHERE owner = ? AND last_schema_version < ?",
        ).use { statement ->
            statement.setInt(1, version)
            statement.setLong(2, now)
            statement.setString(3, owner)
            statement.setInt(4, version)
            statement.executeUpdate()
        }
    }

    /**
     * The stored checksum comes from the same sha256Hex used for verification, so the next run
     * compares like with like.
     */
    internal fun recordMigration(
        connection: Connection,
        owner: String,
        migration: DatastoreMigration,
        source: RunSource,
        now: Long,
    ) {
        connection.prepareStatement(
            "INSERT INTO _ipek_schema_migration(owner, version, checksum_sha256, description, applied_at, actor_key, destructive) VALUES (?,?,?,?,?,?,?)",
        ).use { statement ->
            statement.setString(1, owner)
            statement.setInt(2, migration.version)
            statement.setString(3, sha256Hex(migration.sql))
            // Descriptions longer than 500 characters are cut to 500 before storing.
            statement.setString(4, migration.description.take(500))
            statement.setLong(5, now)
            statement.setString(6, source.key)
            statement.setInt(7, if (migration.allowDestructive) 1 else 0)
            statement.executeUpdate()
        }
    }

    // --- Migration application ---------------------------------------------

    /**
     * Run one migration inside one write: execute every statement, record its
     * checksum and update table ownership. Returns whether it was applied.
     */
    private suspend fun applyMigration(
        store: ProjectDb,
        source: RunSource,
        owner: String,
        migration: DatastoreMigration,
        isCancelled: () -> Boolean,
        recoverySourceRevision: Long?,
    ): Boolean {
        // Parsing applies the statement policy, including whether destructive statements are
        // allowed, and gives one analysis per statement.
        val analyses = SqlStatementGuard.parseMigration(migration.sql, migration.allowDestructive)
        // The split must agree with the parser on the statement count, so the statements executed
        // are the statements that were analysed.
        val statements = splitStatements(migration.sql, analyses.size)
        var applied = false

        ProjectDbWriter.write(
            store,
            source,
            "migrate",
            isCancelled = isCancelled,
            changesSchema = true,
        ) { connection ->
            val recorded = storedChecksum(connection, owner, migration.version)
            // A matching record means this version was applied after the earlier read; the block
            // returns without running anything and applied stays false.
            if (recorded != null) {
                if (recorded != sha256Hex(migration.sql)) throwChangedMigration(owner, migration.version)
            } else {
                // For a destructive migration this stops the write when rows changed after the
                // snapshot was taken.
                recoverySourceRevision?.let { checkDataRevision(connection, it) }
                // Every statement is checked for ownership before any of them executes, so a
                // conflict in a later statement blocks the earlier ones too.
                analyses.forEach { ensureTableOwner(connection, owner, it) }

                // The schema is captured before and after execution, so ownership follows the
                // objects that actually appeared or disappeared, not the statement text.
                val before = readSchemaObjects(connection)
                connection.createStatement().use { statement ->
                    for (sql in statements) statement.executeUpdate(sql)
                }
                val diff = diffSchemas(before, readSchemaObjects(connection))
                assertSupportedObjects(diff)

                val now = System.currentTimeMillis()
                // The migration record and ownership updates are written in the same block as the
                // statements themselves.
                recordMigration(connection, owner, migration, source, now)
                updateTableOwners(connection, owner, migration.version, diff, now)
                applied = true
            }
            Unit
        }
        return applied
    }

    /**
     * Split migration SQL into its statements at top-level semicolons, and fail
     * unless the count matches [expectedCount].
     */
    fun splitStatements(sql: String, expectedCount: Int): List<String> {
        // Statements are cut from the original text, so each keeps its spelling and inner
        // whitespace.
        val result = mutableListOf<String>()
        when (val tokenized = SqlTokenizer.tokenize(sql)) {
            is TokenizeResult.TokenizeSuccess -> {
                // currentStart is null between statements; lastEnd is the end offset of the most
                // recent non-semicolon token.
                var currentStart: Int? = null
                var lastEnd = 0
                for (token in tokenized.tokens) {
                    if (token.kind == SqlTokenType.SEMICOLON) {
                        // Consecutive semicolons produce no entry, because no token started a
                        // statement; "A; ;B;" gives ["A", "B"].
                        currentStart?.let { result += sql.substring(it, lastEnd) }
                        currentStart = null
                        continue
                    }
                    // A statement starts at its first token after a semicolon, so whitespace
                    // before it is not included.
                    if (currentStart == null) currentStart = token.start
                    lastEnd = token.end
                }
                // A final statement with no closing semicolon is still kept.
                currentStart?.let { result += sql.substring(it, lastEnd) }
                // For example, text that splits into three pieces while the parser reported two
                // fails here, before anything executes.
                if (result.size != expectedCount) {
                    fail(ErrorCode.MIGRATION_INVALID, "Migration statement split disagreed with policy analysis (${result.size} vs $expectedCount).")
                }
                return result
            }
            is TokenizeResult.TokenizeFailure ->
                fail(ErrorCode.MIGRATION_INVALID, "Migration SQL could not be read: ${tokenized.reason}")
        }
    }

    // --- Owner reset ------------------------------------------------------

    /** Read what a reset of [owner] would remove, without changing anything. */
    suspend fun previewOwnerReset(store: ProjectDb, owner: String): DatastoreOwnerResetPreview =
        store.executeRead { connection ->
            val state = queryOwnerState(connection, owner)
            // Tables are listed with a null second field and no blockers; the revisions let a
            // later reset confirm nothing changed since this preview.
            DatastoreOwnerResetPreview(
                owner = owner,
                migrationVersion = state.currentVersion,
                tables = state.ownedTables.map { DatastoreOwnerResetTable(it, null) },
                blockers = emptyList(),
                schemaRevision = state.schemaRevision,
                dataRevision = state.dataRevision,
            )
        }

    /**
     * Remove every table owned by [owner].
     *
     * Refuses without explicit destruction consent and a re-typed owner name,
     * and only proceeds once a verified recovery snapshot of the reviewed state
     * exists. The returned record carries that snapshot.
     */
    suspend fun resetOwnerSchema(
        store: ProjectDb,
        source: RunSource,
        owner: String,
        expectedSchemaRevision: Long,
        expectedDataRevision: Long,
        confirmDestructive: Boolean,
        confirmOwner: String,
        isCancelled: () -> Boolean,
        onSnapshot: suspend (String) -> DatastoreBackupReceipt?,
    ): DatastoreOwnerResetResult {
        // Both confirmations are checked first, so a reset without consent fails before the
        // database is read.
        if (!confirmDestructive) {
            fail(
                ErrorCode.SQL_NOT_ALLOWED,
                "Resetting the schema owned by '$owner' deletes all of its data and requires confirmDestructive = true.",
            )
        }
        if (confirmOwner != owner) {
            fail(ErrorCode.SQL_NOT_ALLOWED, "Owner confirmation did not match. Type the owner exactly: '$owner'.")
        }
        // Reserved and blank owner names are refused before any state is read.
        if (SqlStatementGuard.isReservedName(owner) || owner.isBlank()) {
            fail(ErrorCode.RESERVED_OBJECT, "'$owner' is not a resettable owner. Ipek's own metadata cannot be reset.")
        }

        // This read supplies the revisions that must equal the reviewed ones; the write below
        // checks them again through its expected revisions.
        val state = readOwnerState(store, owner)
        // An owner with no tables and version 0 has nothing to reset, most likely because the name
        // does not match any owner.
        if (state.ownedTables.isEmpty() && state.currentVersion == 0) {
            fail(
                ErrorCode.SCHEMA_OWNER_CONFLICT,
                "No Project DB schema is owned by '$owner'.",
                details = listOf("Check the owner name in the Project DB schema tab."),
            )
        }
        // A schema revision other than the reviewed one means the reviewed table list may be out
        // of date.
        if (state.schemaRevision != expectedSchemaRevision) {
            fail(
                ErrorCode.PLAN_TOKEN_INVALID,
                "The schema changed since this reset was reviewed (revision ${state.schemaRevision}, expected $expectedSchemaRevision).",
                details = listOf("Re-inspect the owner and confirm the reset again."),
            )
        }
        if (state.dataRevision != expectedDataRevision) {
            fail(
                ErrorCode.DATA_REVISION_CONFLICT,
                "Project DB changed since this reset was reviewed (revision ${state.dataRevision}, expected $expectedDataRevision).",
                details = listOf("Re-inspect the owner and confirm the reset again."),
                retryable = true,
            )
        }

        // The snapshot is taken before any drop; if it cannot be created, the reset stops and
        // nothing is dropped.
        val snapshot = onSnapshot("before owner reset of $owner")
            ?: fail(
                ErrorCode.SNAPSHOT_FAILED,
                "An owner reset needs a verified recovery snapshot, and one could not be created. Nothing was dropped.",
                details = listOf("Free disk space and try again."),
            )
        // The snapshot must capture exactly the reviewed state.
        if (snapshot.sourceSchemaRevision != expectedSchemaRevision ||
            snapshot.sourceDataRevision != expectedDataRevision
        ) {
            fail(
                ErrorCode.PLAN_TOKEN_INVALID,
                "Project DB changed while the recovery snapshot for '$owner' was being prepared; nothing was dropped.",
                details = listOf("Re-inspect the owner and confirm the reset again."),
                retryable = true,
            )
        }

        // Expected revisions are passed to the write so that it can refuse a database that changed
        // after the snapshot.
        val outcome = ProjectDbWriter.write(
            store,
            source,
            "owner_reset",
            isCancelled = isCancelled,
            changesSchema = true,
            expectedDataRevision = expectedDataRevision,
            expectedSchemaRevision = expectedSchemaRevision,
        ) { connection ->
            val owned = queryOwnerState(connection, owner).ownedTables.toSet()
            // A table from another owner that references an owned table blocks the whole reset,
            // and nothing is dropped.
            findForeignKeyLinks(connection, owned).firstOrNull()?.let { link ->
                fail(
                    ErrorCode.SCHEMA_OWNER_CONFLICT,
                    "Table '${link.dependent}' references '${link.referenced}', so '$owner' cannot be reset.",
                )
            }
            // Owned tables are dropped dependents first, so no table is dropped while another
            // owned table still references it.
            val dropOrder = sortByDependencies(connection, owned)
            connection.createStatement().use { statement ->
                for (table in dropOrder) {
                    statement.executeUpdate("DROP TABLE IF EXISTS ${SqlIdentifiers.quoteIdentifier(table)}")
                }
            }
            // After its tables are dropped, the owner's ownership and migration records are
            // deleted, so a later migration run starts again from version 1.
            connection.prepareStatement("DELETE FROM _ipek_table_owner WHERE owner = ?").use { statement ->
                statement.setString(1, owner)
                statement.executeUpdate()
            }
            connection.prepareStatement("DELETE FROM _ipek_schema_migration WHERE owner = ?").use { statement ->
                statement.setString(1, owner)
                statement.executeUpdate()
            }
            dropOrder
        }
        // The dropped table names are the block's return value, in the order they were dropped.
        val droppedTables = outcome.value

        logger.warn { "Reset Project DB schema; owner=$owner, droppedTables=${droppedTables.size}, backup=${snapshot.path}" }
        return DatastoreOwnerResetResult(
            owner = owner,
            droppedTables = droppedTables,
            schemaRevision = outcome.schemaRevision,
            dataRevision = outcome.dataRevision,
            journalId = outcome.journalId,
            recoverySnapshot = snapshot,
        )
    }

    /** Fail if data changed since the recovery snapshot was taken, so it still covers every destroyed row. */
    internal fun checkDataRevision(connection: Connection, expected: Long) {
        // For example, a snapshot taken at data revision 41 with the current value 42 fails,
        // because the snapshot lacks the rows written at 42.
        val current = ProjectDbSchema.getMetaLong(connection, "data_revision")
        if (current == expected) return
        fail(
            ErrorCode.PLAN_TOKEN_INVALID,
            "Rows changed after the recovery snapshot was taken (data revision $expected -> $current), " +
                "so the snapshot no longer covers everything this operation would destroy. Nothing was changed.",
            details = listOf(
                "Retry once the workflow writing to this project has finished.",
                "The snapshot is still valid for the state it captured.",
            ),
            retryable = true,
        )
    }
}
