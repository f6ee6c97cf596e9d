/*
 * Reads a SQLite project database without changing it. It lists tables with their owner and last
 * committed writer, describes one table's columns, indexes, foreign keys and migrations, counts
 * rows, pages through rows by key, and reads the mutation journal. Public reads that take a table
 * name validate it and quote it through SqlIdentifiers before it reaches the SQL text. Bookkeeping
 * comes from the _ipek_table_owner, _ipek_schema_migration, _ipek_journal and _ipek_journal_table
 * tables, loaded into maps keyed by table name or journal id and joined in memory. readPage relies
 * on findRowIdAlias and describeTable to choose its key, and buildCursor records a boundary row so
 * the next call can resume after it.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreRow
import java.sql.Connection

/**
 * Read-only introspection and keyset paging over a project's own JDBC connection, including its
 * `_ipek_*` bookkeeping tables (table owners, schema migrations and the mutation journal).
 */
object ProjectDatabase {

    /** SQLite's implicit rowid names, tried in this order as the paging key. */
    private val rowIdAliases = listOf("rowid", "_rowid_", "oid")

    /** Lists the project's tables (excluding `sqlite_%` ones), optionally including reserved ones. */
    fun listTables(
        connection: Connection,
        includeReserved: Boolean = false,
        includeLastWriters: Boolean = true,
    ): List<DatastoreTableInfo> {
        // Owners and last writers are loaded once into maps and looked up by name below. A table
        // with no row in _ipek_table_owner, or no committed journal entry, gets null owner, schema
        // version and writer fields.
        val owners = loadTableOwners(connection)
        // When includeLastWriters is false, the journal join is never run, the map is empty and
        // every writer field comes out null.
        val lastWriters = if (includeLastWriters) loadLatestWriters(connection) else emptyMap()
        val tables = mutableListOf<DatastoreTableInfo>()
        connection.createStatement().use { statement ->
            statement.executeQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name",
            ).use { resultSet ->
                while (resultSet.next()) {
                    val name = resultSet.getString(1)
                    // Reserved tables are listed only when includeReserved is true, and they are
                    // then marked as platform tables.
                    val isReserved = SqlStatementGuard.isReservedName(name)
                    if (isReserved && !includeReserved) continue
                    val owner = owners[name]
                    val writerInfo = lastWriters[name]
                    tables += DatastoreTableInfo(
                        name = name,
                        owner = owner?.owner,
                        schemaVersion = owner?.lastSchemaVersion,
                        isPlatformTable = isReserved,
                        lastWriterActorKind = writerInfo?.actorKind,
                        lastWriterActorKey = writerInfo?.actorKey,
                        lastWrittenAt = writerInfo?.at,
                    )
                }
            }
        }
        // The order follows the query's ORDER BY name; skipping reserved tables does not reorder
        // the rest.
        return tables
    }

    /** Full schema introspection of one table, including indexes, foreign keys and applied migrations. */
    fun describeTable(connection: Connection, tableName: String): DatastoreTableSchema {
        // allowReserved = true lets the bookkeeping tables themselves be described.
        SqlIdentifiers.validateTableName(tableName, allowReserved = true)
        requireTable(connection, tableName)
        val qualified = SqlIdentifiers.quoteIdentifier(tableName)

        val columns = mutableListOf<DatastoreColumnInfo>()
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA table_info($qualified)").use { resultSet ->
                while (resultSet.next()) {
                    // cid is the zero-based column position and a blank declared type becomes
                    // null. pk is 0 for non-key columns, so only key columns get a
                    // primaryKeyPosition: 1 for the first key column, 2 for the second, and so on.
                    columns += DatastoreColumnInfo(
                        position = resultSet.getInt("cid"),
                        name = resultSet.getString("name"),
                        declaredType = resultSet.getString("type")?.takeIf { it.isNotBlank() },
                        notNull = resultSet.getInt("notnull") != 0,
                        defaultValue = resultSet.getString("dflt_value"),
                        primaryKeyPosition = resultSet.getInt("pk").takeIf { it > 0 },
                    )
                }
            }
        }

        val indexes = mutableListOf<DatastoreIndexInfo>()
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA index_list($qualified)").use { resultSet ->
                while (resultSet.next()) {
                    indexes += DatastoreIndexInfo(
                        name = resultSet.getString("name"),
                        unique = resultSet.getInt("unique") != 0,
                        // Falls back to a non-partial index when the `partial` column can't be read.
                        partial = runCatching { resultSet.getInt("partial") != 0 }.getOrDefault(false),
                        columns = emptyList(),
                    )
                }
            }
        }
        val indexesWithColumns = indexes.map { index ->
            index.copy(columns = indexColumns(connection, index.name))
        }

        val foreignKeys = mutableListOf<DatastoreForeignKeyInfo>()
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA foreign_key_list($qualified)").use { resultSet ->
                while (resultSet.next()) {
                    foreignKeys += DatastoreForeignKeyInfo(
                        column = resultSet.getString("from"),
                        referencesTable = resultSet.getString("table"),
                        referencesColumn = resultSet.getString("to"),
                        onDelete = resultSet.getString("on_delete"),
                        onUpdate = resultSet.getString("on_update"),
                    )
                }
            }
        }

        // Loads the whole owner table and picks this one entry. A table with no owner row gets a
        // null owner and no migrations.
        val owner = loadTableOwners(connection)[tableName]
        // Sorting by pk position gives the declared key order. For example, PRIMARY KEY (b, a)
        // gives pk 1 to b and pk 2 to a, so the list is [b, a] whatever the column order.
        val primaryKey = columns
            .filter { it.primaryKeyPosition != null }
            .sortedBy { it.primaryKeyPosition }
            .map { it.name }

        // withoutRowid is true whenever findRowIdAlias finds no usable alias. That also covers a
        // table that declares columns named rowid, _rowid_ and oid.
        val strict = !hasRowIdAlias(connection, tableName)
        // Migrations are looked up by owner, not by table, so a table reports the whole migration
        // history of its owner.
        val migrations = owner?.let { loadMigrations(connection, it.owner) }.orEmpty()

        return DatastoreTableSchema(
            name = tableName,
            owner = owner?.owner,
            columns = columns,
            primaryKey = primaryKey,
            indexes = indexesWithColumns,
            foreignKeys = foreignKeys,
            withoutRowid = strict,
            appliedMigrations = migrations,
        )
    }

    /** Returns the table's exact row count. */
    fun countRows(connection: Connection, tableName: String): Long {
        SqlIdentifiers.validateTableName(tableName, allowReserved = true)
        requireTable(connection, tableName)
        // The count comes back through queryString as text and is parsed; a null or unparsable
        // result yields 0.
        return SqliteConnections.queryString(connection, "SELECT count(*) FROM ${SqlIdentifiers.quoteIdentifier(tableName)}")
            ?.toLongOrNull()
            ?: 0L
    }

    /**
     * One keyset-paginated page of table rows.
     *
     * The paging key is the table's rowid alias when it has one, otherwise its declared primary key.
     * Cursor values are bound as parameters; only quoted identifiers and the rowid alias are written
     * into the SQL text.
     */
    fun readPage(
        connection: Connection,
        tableName: String,
        cursor: DatastorePageCursor?,
        pageSize: Int,
        schemaRevision: Long,
        limits: QueryLimits,
    ): DatastorePage {
        SqlIdentifiers.validateTableName(tableName, allowReserved = true)
        requireTable(connection, tableName)

        // A cursor carries the schema revision it was built under. On a mismatch it is refused
        // with PLAN_TOKEN_INVALID, since its key columns may no longer match the table.
        if (cursor != null && cursor.schemaRevision != schemaRevision) {
            fail(
                code = ErrorCode.PLAN_TOKEN_INVALID,
                message = "This page position is out of date because the schema changed.",
                details = listOf("Refresh the table and start from the first page."),
            )
        }

        // The rowid alias takes precedence over the primary key whenever the probe succeeds, even
        // for a table that also declares a primary key.
        val keyAlias = findRowIdAlias(connection, tableName)
        val keyColumns = keyAlias?.let { listOf(it) } ?: run {
            // Only the primary key is used here, although describeTable also runs the index,
            // foreign key and migration queries.
            val primaryKey = describeTable(connection, tableName).primaryKey
            if (primaryKey.isEmpty()) {
                fail(
                    code = ErrorCode.INTERNAL,
                    message = "Table '$tableName' has neither a rowid nor a declared primary key, so it cannot be paged stably.",
                )
            }
            primaryKey
        }

        // A null cursor means the first page, read forward.
        val reverse = cursor?.backwards == true
        val qualified = SqlIdentifiers.quoteIdentifier(tableName)
        // With an alias this is just rowid; with a key (a, b) it is the two quoted names joined by
        // a comma.
        val orderClause = keyAlias ?: keyColumns.joinToString(", ") { SqlIdentifiers.quoteIdentifier(it) }
        val direction = if (reverse) "DESC" else "ASC"
        val comparator = if (reverse) "<" else ">"
        val selectColumns = if (keyAlias != null) "$keyAlias, *" else "*"
        val whereClause = cursor?.let {
            // There is one placeholder per key column. For a two-column key the clause becomes
            // ("a", "b") > (?, ?), a SQLite row-value comparison that matches the ORDER BY on the
            // same columns.
            val rowValueExpression = keyColumns.joinToString(", ") { "?" }
            if (keyColumns.size == 1) {
                "WHERE $orderClause $comparator ?"
            } else {
                "WHERE ($orderClause) $comparator ($rowValueExpression)"
            }
        }.orEmpty()

        // Example: pageSize 50 with maxRowsHard 1000 stays 50, giving a fetch limit of 51;
        // pageSize 5000 is cut to 1000.
        val effectivePageSize = pageSize.coerceAtMost(limits.maxRowsHard)
        // Fetches one row past the limit to know whether a next (or previous) page exists at all.
        val fetchLimit = effectivePageSize + 1
        // Every key column gets the same direction, so the sort order agrees with the row-value
        // comparison in the WHERE clause.
        val orderByClause = keyAlias?.let { "$it $direction" } ?: keyColumns.joinToString(", ") { "${SqlIdentifiers.quoteIdentifier(it)} $direction" }
        // Example of a forward read after rowid 120: SELECT rowid, * FROM "t" WHERE rowid > ?
        // ORDER BY rowid ASC LIMIT 51, with 120 bound to the parameter.
        val sql = "SELECT $selectColumns FROM $qualified $whereClause ORDER BY $orderByClause LIMIT $fetchLimit"

        // readRows gets maxRows equal to the fetch limit, so the extra probe row is not cut off
        // before the check below.
        val fetched = connection.prepareStatement(sql).use { statement ->
            cursor?.keyValues?.let { DatastoreCodec.bindParameters(statement, it) }
            statement.executeQuery().use { resultSet -> DatastoreCodec.readRows(resultSet, limits.copy(maxRows = fetchLimit)) }
        }

        // With 51 rows fetched for a page of 50, hasMoreRows is true and the 51st row is dropped.
        // In a backwards read it means rows remain further back.
        val hasMoreRows = fetched.rows.size > effectivePageSize
        val pageRows = fetched.rows.take(effectivePageSize)
        // A backwards page is always returned in ascending key order once stitched into stable UI order.
        val orderedRows = if (reverse) pageRows.reversed() else pageRows

        // Strips the prepended rowid-alias column (when present) before exposing user-visible columns.
        val displayColumns = if (keyAlias != null) {
            // The alias column comes first because the SELECT prepends it. Dropping it and
            // reindexing makes the remaining columns start at index 0 again.
            fetched.columns.drop(1).mapIndexed { index, column -> column.copy(index = index) }
        } else {
            fetched.columns
        }
        // Row values are trimmed the same way so they line up with displayColumns.
        val displayedRows = orderedRows.map { row -> DatastoreRow(displayColumns, if (keyAlias != null) row.values().drop(1) else row.values()) }

        // nextCursor anchors on the last displayed row and always points forward.
        val nextCursor = when {
            // An empty page, such as one past the end or from an empty table, gets no cursors.
            displayedRows.isEmpty() -> null
            reverse.not() && hasMoreRows -> buildCursor(keyAlias != null, orderedRows, keyColumns, schemaRevision, displayedRows, displayedRows.lastIndex, reverse = false)
            // After a backwards read the page lies before a position already seen, so a forward
            // cursor is issued even when hasMoreRows is false.
            reverse -> buildCursor(keyAlias != null, orderedRows, keyColumns, schemaRevision, displayedRows, displayedRows.lastIndex, reverse = false)
            else -> null
        }

        // The first page has no previous cursor. A later forward page always gets one, anchored on
        // its first displayed row, while a backwards page gets one only if rows remain before it.
        val previousCursor = if (cursor != null && displayedRows.isNotEmpty() && (reverse.not() || hasMoreRows)) {
            buildCursor(keyAlias != null, orderedRows, keyColumns, schemaRevision, displayedRows, 0, reverse = true)
        } else {
            null
        }

        return DatastorePage(
            table = tableName,
            columns = displayColumns,
            rows = displayedRows,
            nextCursor = nextCursor,
            previousCursor = previousCursor,
            schemaRevision = schemaRevision,
        )
    }

    /** Most recent mutation journal entries, optionally filtered to one table. */
    fun listJournal(connection: Connection, tableName: String?, limit: Int): List<ChangeRecord> {
        // With a table filter, journal rows are chosen through _ipek_journal_table, so an entry
        // that touched several tables matches a filter on any of them.
        val sql = buildString {
            append("SELECT * FROM _ipek_journal")
            if (tableName != null) {
                append(" WHERE id IN (SELECT journal_id FROM _ipek_journal_table WHERE table_name = ?)")
            }
            // Newest entries come first by id, and the limit applies after filtering.
            append(" ORDER BY id DESC LIMIT ?")
        }
        val records = connection.prepareStatement(sql).use { statement ->
            var index = 1
            // Parameter indexes shift with the filter: with a table name the name is parameter 1
            // and the limit is 2; otherwise the limit is 1.
            if (tableName != null) statement.setString(index++, tableName)
            statement.setInt(index, limit)
            statement.executeQuery().use { resultSet ->
                buildList {
                    while (resultSet.next()) {
                        // rows_affected is read with getObject so a SQL NULL stays null instead of
                        // becoming 0. tables is filled in afterwards by a second query.
                        add(
                            DatastoreChangeRecord(
                                journalId = resultSet.getLong("id"),
                                at = resultSet.getLong("at"),
                                operation = resultSet.getString("operation"),
                                status = resultSet.getString("status"),
                                actorKind = resultSet.getString("actor_kind"),
                                actorKey = resultSet.getString("actor_key"),
                                workflowId = resultSet.getString("workflow_id"),
                                runId = resultSet.getString("run_id"),
                                workerInstanceId = resultSet.getString("worker_instance_id"),
                                rowsAffected = resultSet.getObject("rows_affected")?.let { (it as Number).toLong() },
                                tables = emptyList(),
                                errorCode = resultSet.getString("error_code"),
                            ),
                        )
                    }
                }
            }
        }
        // Returning early skips the second query when nothing matched.
        if (records.isEmpty()) return records
        val touched = loadJournalTables(connection, records.map { it.journalId })
        // Journal entries with no rows in _ipek_journal_table get an empty table list.
        return records.map { it.copy(tables = touched[it.journalId].orEmpty()) }
    }

    private fun loadJournalTables(connection: Connection, journalIds: List<Long>): Map<Long, List<String>> {
        // This keeps an empty IN () list out of the SQL.
        if (journalIds.isEmpty()) return emptyMap()
        // One placeholder per id, bound in the same order below; three ids give IN (?, ?, ?).
        val placeholders = journalIds.joinToString(", ") { "?" }
        return connection.prepareStatement(
            "SELECT journal_id, table_name FROM _ipek_journal_table WHERE journal_id IN ($placeholders) ORDER BY table_name",
        ).use { statement ->
            journalIds.forEachIndexed { index, id -> statement.setLong(index + 1, id) }
            statement.executeQuery().use { resultSet ->
                HashMap<Long, MutableList<String>>().apply {
                    while (resultSet.next()) {
                        // Rows arrive sorted by table name, so each journal id's list ends up in
                        // alphabetical order.
                        getOrPut(resultSet.getLong(1)) { mutableListOf() } += resultSet.getString(2)
                    }
                }
            }
        }
    }

    /**
     * Whether [tableName] exposes a usable rowid-alias column, probed with a zero-row select against
     * the real table rather than assuming SQLite's defaults.
     */
    fun hasRowIdAlias(connection: Connection, tableName: String): Boolean {
        return findRowIdAlias(connection, tableName) != null
    }

    /**
     * Returns the first of rowid, _rowid_ and oid that no declared column uses (names compared
     * case-insensitively), provided selecting it succeeds; otherwise null. A table declaring a
     * column "ROWID" is probed with _rowid_ instead, and a WITHOUT ROWID table fails the probe and
     * returns null.
     */
    fun findRowIdAlias(connection: Connection, tableName: String): String? {
        val declaredColumnNames = connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA table_info(${SqlIdentifiers.quoteIdentifier(tableName)})").use { resultSet ->
                buildSet {
                    while (resultSet.next()) add(resultSet.getString("name").lowercase())
                }
            }
        }
        // A declared column shadowing one of SQLite's implicit rowid names disqualifies it.
        val candidate = rowIdAliases.firstOrNull { it !in declaredColumnNames } ?: return null
        // Any exception from the probe, such as no such column, becomes null rather than
        // propagating.
        return runCatching {
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT $candidate FROM ${SqlIdentifiers.quoteIdentifier(tableName)} LIMIT 0")
                    .close()
            }
            candidate
        }.getOrNull()
    }

    /**
     * The name is bound as a parameter and compared with =, which is case-sensitive on
     * sqlite_master names. Views and indexes do not count as tables here.
     */
    fun tableExists(connection: Connection, tableName: String): Boolean =
        connection.prepareStatement("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?").use { statement ->
            statement.setString(1, tableName)
            statement.executeQuery().use { resultSet ->
                resultSet.next() && resultSet.getInt(1) > 0
            }
        }

    /**
     * describeTable, countRows and readPage call this after validating the name. Its error tells
     * the user to list the tables first.
     */
    private fun requireTable(connection: Connection, tableName: String) {
        if (!tableExists(connection, tableName)) {
            fail(
                code = ErrorCode.SQL_NOT_ALLOWED,
                message = "No table named '$tableName' exists in this project's Project DB.",
                details = listOf("List the tables first; names are case-sensitive."),
            )
        }
    }

    /**
     * Results are keyed by table name; if the owner table held the same name twice, the later row
     * would replace the earlier one.
     */
    fun loadTableOwners(connection: Connection): Map<String, TableOwnerRow> =
        connection.createStatement().use { statement ->
            statement.executeQuery(
                "SELECT table_name, owner, introduced_version, last_schema_version FROM _ipek_table_owner",
            ).use { resultSet ->
                HashMap<String, TableOwnerRow>().apply {
                    while (resultSet.next()) {
                        val tableName = resultSet.getString(1)
                        put(tableName, TableOwnerRow(tableName, resultSet.getString(2), resultSet.getInt(3), resultSet.getInt(4)))
                    }
                }
            }
        }

    /**
     * One row of _ipek_table_owner. The versions are read with getInt, so a NULL version comes out
     * as 0.
     */
    data class TableOwnerRow(
        val tableName: String,
        val owner: String,
        val introducedVersion: Int,
        val lastSchemaVersion: Int,
    )

    /**
     * The subquery finds, for each table, the highest journal id among committed entries; joining
     * back on that id yields that entry's actor and time. Tables touched only by uncommitted
     * entries are left out, and "latest" is judged by id, not by the at column.
     */
    private fun loadLatestWriters(connection: Connection): Map<String, LastWriter> {
        // A table can appear in several committed journal entries; only the most recent writer matters here.
        val sql = """
            SELECT t.table_name, j.actor_kind, j.actor_key, j.at
            FROM _ipek_journal_table t
            JOIN _ipek_journal j ON j.id = t.journal_id
            JOIN (
                SELECT t2.table_name AS tn, max(j2.id) AS max_id
                FROM _ipek_journal_table t2
                JOIN _ipek_journal j2 ON j2.id = t2.journal_id
                WHERE j2.status = 'committed'
                GROUP BY t2.table_name
            ) latest ON latest.tn = t.table_name AND latest.max_id = j.id
        """.trimIndent()
        return connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { resultSet ->
                HashMap<String, LastWriter>().apply {
                    while (resultSet.next()) {
                        put(
                            resultSet.getString(1),
                            LastWriter(resultSet.getString(2), resultSet.getString(3), resultSet.getLong(4)),
                        )
                    }
                }
            }
        }
    }

    /**
     * Actor and time of the latest committed journal entry that touched a table.
     */
    data class LastWriter(val actorKind: String, val actorKey: String, val at: Long)

    private fun indexColumns(connection: Connection, indexName: String): List<String> =
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA index_info(${SqlIdentifiers.quoteIdentifier(indexName)})").use { resultSet ->
                buildList {
                    val pending = mutableListOf<Pair<Int, String>>()
                    while (resultSet.next()) {
                        // Rows with a null name, which SQLite reports for expression columns, are
                        // skipped by the continue. The rest are sorted by seqno so the list
                        // follows the index's key order.
                        pending += resultSet.getInt("seqno") to (resultSet.getString("name") ?: continue)
                    }
                    pending.sortedBy { it.first }.forEach { add(it.second) }
                }
            }
        }

    /**
     * Rows are ordered by ascending version. destructive is stored as an integer, and any nonzero
     * value reads as true.
     */
    private fun loadMigrations(connection: Connection, owner: String): List<DatastoreAppliedMigration> =
        connection.prepareStatement(
            "SELECT version, description, applied_at, destructive, checksum_sha256 FROM _ipek_schema_migration WHERE owner = ? ORDER BY version",
        ).use { statement ->
            statement.setString(1, owner)
            statement.executeQuery().use { resultSet ->
                buildList {
                    while (resultSet.next()) {
                        add(
                            DatastoreAppliedMigration(
                                version = resultSet.getInt(1),
                                description = resultSet.getString(2),
                                appliedAt = resultSet.getLong(3),
                                destructive = resultSet.getInt(4) != 0,
                                checksumSha256 = resultSet.getString(5),
                            ),
                        )
                    }
                }
            }
        }

    /**
     * Builds a cursor from one row of the page, where anchorIndex picks the row to resume after.
     * orderedRows and displayedRows must have the same length and order for that index to point at
     * the same row in both.
     */
    private fun buildCursor(
        hasRowIdAlias: Boolean,
        orderedRows: List<DatastoreRow>,
        keyColumns: List<String>,
        schemaRevision: Long,
        displayedRows: List<DatastoreRow>,
        anchorIndex: Int,
        reverse: Boolean,
    ): DatastorePageCursor {
        // With a rowid alias the key is the prepended first column of the fetched row; otherwise each
        // key column is read by name from the displayed row.
        val keyValues: List<Any?> = if (hasRowIdAlias) {
            // orderedRows still holds the prepended alias value at index 0, which displayedRows no
            // longer has.
            listOf(orderedRows[anchorIndex].get(0))
        } else {
            // Reads each key column by name, in keyColumns order, so the values line up with the
            // placeholders in the next WHERE clause.
            keyColumns.map { displayedRows[anchorIndex].value(it) }
        }
        return DatastorePageCursor(keyColumns = keyColumns, keyValues = keyValues, schemaRevision = schemaRevision, backwards = reverse)
    }
}
