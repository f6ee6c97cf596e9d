/*
 * Creates and upgrades the system tables of a SQLite Project DB, and reads and writes the text
 * rows of its `_ipek_meta` table. openOrMigrate first asks readFormatVersion for the stored
 * format. Above 2 it returns a read-only state without writing. Otherwise it runs either the full
 * DDL lists or migrateFrom inside one transaction, then stamps format_version. The meta helpers
 * all work on `_ipek_meta` through the caller's Connection and leave its transaction mode alone;
 * only openOrMigrate switches autoCommit itself. Every DDL statement uses IF NOT EXISTS, so
 * running it again over existing tables does not fail.
 */
package com.quameren.desktop.datastore

import java.sql.Connection

/**
 * The fixed system schema of a `.ipek` Project DB.
 *
 * These tables exist in every Project DB and are owned by Ipek core infrastructure, not by a
 * pack.
 */
object ProjectDbSchema {

    /** Names of every system table created here. */
    val ipekTableNames: Set<String> = setOf(
        "_ipek_meta",
        "_ipek_kv",
        "_ipek_schema_migration",
        "_ipek_table_owner",
        "_ipek_journal",
        "_ipek_journal_table",
        "_ipek_runs",
        "_ipek_run_workers",
        "_ipek_automations",
        "_ipek_dashboard_projection_meta",
    )

    /**
     * DDL present since before format 2. The three indexes serve journal lookups by time, by run
     * and worker instance, and by table name. The ON DELETE CASCADE from `_ipek_journal_table` to
     * `_ipek_journal` only acts when SQLite foreign key enforcement is on for the connection.
     */
    private val baseSchemaStatements: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS _ipek_meta (
            key   TEXT PRIMARY KEY,
            value TEXT NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_kv (
            namespace   TEXT NOT NULL,
            key         TEXT NOT NULL,
            value       TEXT NOT NULL,
            updated_at  INTEGER NOT NULL,
            actor_key   TEXT NOT NULL,
            PRIMARY KEY (namespace, key)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_schema_migration (
            owner             TEXT NOT NULL,
            version           INTEGER NOT NULL,
            checksum_sha256   TEXT NOT NULL,
            description       TEXT NOT NULL,
            applied_at        INTEGER NOT NULL,
            actor_key         TEXT NOT NULL,
            destructive       INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY (owner, version)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_table_owner (
            table_name          TEXT PRIMARY KEY,
            owner               TEXT NOT NULL,
            introduced_version  INTEGER NOT NULL,
            last_schema_version INTEGER NOT NULL,
            updated_at          INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_journal (
            id                 INTEGER PRIMARY KEY AUTOINCREMENT,
            at                 INTEGER NOT NULL,
            transaction_id     TEXT NOT NULL,
            actor_kind         TEXT NOT NULL,
            actor_key          TEXT NOT NULL,
            workflow_id        TEXT,
            run_id             TEXT,
            worker_instance_id TEXT,
            worker_type_id     TEXT,
            worker_version     INTEGER,
            item_id            TEXT,
            item_index         INTEGER,
            item_key           TEXT,
            attempt            INTEGER,
            surface            TEXT,
            client             TEXT,
            operation          TEXT NOT NULL,
            sql_fingerprint    TEXT,
            sql_shape          TEXT,
            rows_affected      INTEGER,
            status             TEXT NOT NULL,
            error_code         TEXT,
            error_summary      TEXT
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_journal_table (
            journal_id INTEGER NOT NULL REFERENCES _ipek_journal(id) ON DELETE CASCADE,
            table_name TEXT NOT NULL,
            access     TEXT NOT NULL,
            PRIMARY KEY (journal_id, table_name, access)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_ipek_journal_at ON _ipek_journal(at)",
        "CREATE INDEX IF NOT EXISTS idx_ipek_journal_run ON _ipek_journal(run_id, worker_instance_id)",
        "CREATE INDEX IF NOT EXISTS idx_ipek_journal_table_name ON _ipek_journal_table(table_name, journal_id)",
    )

    /**
     * Format 2 tables, kept apart from the base list so migrateFrom can apply them alone to an
     * older store. The indexes order runs by end time and by schedule and start time, workers by
     * status, and automations by enabled flag and next fire time.
     */
    private val runsSchemaStatements: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS _ipek_runs (
            workflow_id   TEXT NOT NULL,
            run_id        TEXT NOT NULL,
            workflow_name TEXT NOT NULL,
            status        TEXT NOT NULL,
            source        TEXT NOT NULL,
            schedule_id   TEXT,
            occurrence_id TEXT,
            started_at    INTEGER NOT NULL,
            ended_at      INTEGER,
            duration_ms   INTEGER,
            updated_at    INTEGER NOT NULL,
            PRIMARY KEY (workflow_id, run_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_run_workers (
            workflow_id TEXT NOT NULL,
            run_id      TEXT NOT NULL,
            worker_id   TEXT NOT NULL,
            worker_name TEXT NOT NULL,
            status      TEXT NOT NULL,
            items_in    INTEGER,
            items_out   INTEGER,
            warnings    INTEGER NOT NULL,
            duration_ms INTEGER,
            PRIMARY KEY (workflow_id, run_id, worker_id),
            FOREIGN KEY (workflow_id, run_id)
                REFERENCES _ipek_runs(workflow_id, run_id) ON DELETE CASCADE
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_automations (
            schedule_id   TEXT PRIMARY KEY,
            workflow_id   TEXT NOT NULL,
            workflow_name TEXT NOT NULL,
            schedule_name TEXT NOT NULL,
            enabled       INTEGER NOT NULL,
            next_fire_at  INTEGER,
            last_fire_at  INTEGER,
            last_status   TEXT,
            rule_summary  TEXT NOT NULL,
            updated_at    INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS _ipek_dashboard_projection_meta (
            key   TEXT PRIMARY KEY,
            value TEXT NOT NULL
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_ipek_runs_ended ON _ipek_runs(ended_at DESC)",
        "CREATE INDEX IF NOT EXISTS idx_ipek_runs_schedule ON _ipek_runs(schedule_id, started_at DESC)",
        "CREATE INDEX IF NOT EXISTS idx_ipek_run_workers_status ON _ipek_run_workers(status)",
        "CREATE INDEX IF NOT EXISTS idx_ipek_automations_next ON _ipek_automations(enabled, next_fire_at)",
    )

    /**
     * Opens (or migrates) a Project DB connection's system schema, then reports the resulting
     * platform state. Idempotent: calling it on an already-current Project DB is a no-op that
     * still returns a consistent state. Never opens a store whose `format_version` is greater
     * than this build understands (2) — that returns a read-only state.
     */
    fun openOrMigrate(connection: Connection, nowMillis: Long): DatastorePlatformState {
        // Null covers both a missing `_ipek_meta` table and a missing or non-numeric
        // format_version row, and both take the fresh-create branch below.
        val existingVersion = readFormatVersion(connection)

        // A stored "3" returns here, before autoCommit changes or any write, so the file is left
        // as it was; "1" and "2" go on to the transaction.
        if (existingVersion != null && existingVersion > 2) {
            return DatastorePlatformState(
                formatVersion = existingVersion,
                readOnly = true,
                readOnlyReason = ErrorCode.UNSUPPORTED_FORMAT_VERSION,
                readOnlyMessage = "This Project DB store was created by a newer version of Ipek " +
                    "(format $existingVersion; this build understands 2). " +
                    "It is open read-only so nothing is lost.",
            )
        }

        // Creating the schema and writing meta share one transaction, and SQLite DDL is
        // transactional, so a failure partway leaves no half-built schema.
        connection.autoCommit = false
        try {
            if (existingVersion == null) {
                // Fresh Project DB: create the full system schema at the current format.
                baseSchemaStatements.forEach { SqliteConnections.execute(connection, it) }
                // A fresh store gets the format 2 tables directly instead of going through
                // migrateFrom.
                runsSchemaStatements.forEach { SqliteConnections.execute(connection, it) }
                putMeta(connection, "format_version", "2")
                // The revision counters start at "0", so the first incrementMetaCounter call on
                // either one returns 1.
                putMeta(connection, "data_revision", "0")
                putMeta(connection, "schema_revision", "0")
                // Stored as the decimal text of nowMillis, like every `_ipek_meta` value.
                putMeta(connection, "created_at", nowMillis.toString())
            } else {
                // A store already at 2 gets nothing from migrateFrom; a store at 1 gets the runs
                // and automation tables.
                migrateFrom(connection, existingVersion)
                // On an existing store this upsert is the only meta write, so created_at and the
                // revision counters keep their values.
                putMeta(connection, "format_version", "2")
            }
            connection.commit()
        } catch (error: Throwable) {
            // A failure during rollback is dropped, so the caller sees the original error.
            runCatching { connection.rollback() }
            throw error
        } finally {
            // Runs on success and on failure, so the connection always ends in auto-commit mode,
            // whatever mode it had before.
            connection.autoCommit = true
        }

        // Both write paths end here reporting format 2, writable, without reading the stored value
        // back.
        return DatastorePlatformState(formatVersion = 2, readOnly = false)
    }

    /**
     * Moves a Project DB from [formatVersion] to format 2: stores older than format 2 get the
     * run and automation tables.
     */
    private fun migrateFrom(connection: Connection, formatVersion: Int) {
        // Any format below 2, including 0 or a negative value, gets the format 2 tables. IF NOT
        // EXISTS keeps tables that are already present from causing an error.
        if (formatVersion < 2) {
            runsSchemaStatements.forEach { SqliteConnections.execute(connection, it) }
        }
    }

    /** Reads `format_version` from `_ipek_meta`, or null for a Project DB that has none yet. */
    fun readFormatVersion(connection: Connection): Int? {
        // Checks sqlite_master first, because selecting from a missing `_ipek_meta` would throw
        // instead of returning null. A count that is null or does not parse becomes 0.
        val metaPresent = SqliteConnections.queryString(
            connection,
            "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='_ipek_meta'",
        )?.toIntOrNull() ?: 0
        if (metaPresent == 0) return null
        // A format_version of "abc" gives null here, the same as no row.
        return getMeta(connection, "format_version")?.toIntOrNull()
    }

    fun getMeta(connection: Connection, key: String): String? {
        // key is the primary key, so at most one row matches and only the first is read.
        connection.prepareStatement("SELECT value FROM _ipek_meta WHERE key = ?").use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use { set ->
                return if (set.next()) set.getString(1) else null
            }
        }
    }

    fun putMeta(connection: Connection, key: String, value: String) {
        // Upsert on the primary key: a new key is inserted, and an existing key has its value
        // replaced in place.
        connection.prepareStatement(
            "INSERT INTO _ipek_meta(key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
        ).use { statement ->
            statement.setString(1, key)
            statement.setString(2, value)
            statement.executeUpdate()
        }
    }

    /** Returns the numeric value of a `_ipek_meta` key, defaulting to 0 when absent. */
    fun getMetaLong(connection: Connection, key: String): Long =
        getMeta(connection, key)?.toLongOrNull() ?: 0L

    /** Increments a numeric `_ipek_meta` counter in place and returns the new value. */
    fun incrementMetaCounter(connection: Connection, key: String): Long {
        // Example: a stored "4" gives 5, and an absent or non-numeric value gives 1. The read and
        // the write are separate statements, so they act as one step only inside a transaction the
        // caller already holds.
        val next = getMetaLong(connection, key) + 1
        putMeta(connection, key, next.toString())
        return next
    }
}
