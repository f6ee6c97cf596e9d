package com.quameren.desktop.datastore

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteConnection

/**
 * Opens JDBC connections to SQLite with the Project DB's limits and PRAGMAs applied. Each connection
 * reads its settings back, and one that did not accept them is closed and refused.
 */
object SqliteConnections {

    private val log = KotlinLogging.logger {}

    /** A writable connection in WAL mode. */
    fun openWriter(file: File): SQLiteConnection {
        // The runtime check runs before any file is touched. An unsafe runtime therefore opens
        // nothing.
        SqliteRuntimeGuard.failIfRuntimeUnsafe()
        val connection = connect(file, readOnly = false)
        try {
            configureWal(connection)
            verifySettings(connection, expectReadOnly = false)
            return connection
        } catch (failure: Throwable) {
            // Closing is wrapped so that a close error cannot hide the original failure, which is
            // rethrown unchanged.
            runCatching { connection.close() }
            throw failure
        }
    }

    /** A `query_only` connection that must report WAL mode. */
    fun openReadOnly(file: File): SQLiteConnection {
        SqliteRuntimeGuard.failIfRuntimeUnsafe()
        // The driver read-only flag is not set here, so writes are blocked only by query_only.
        // journal_mode is not set either, so the file must already be in WAL mode, which persists
        // in the database once a writer sets it. Otherwise verification fails.
        val connection = connect(file, readOnly = false)
        try {
            configureQueryOnly(connection)
            verifySettings(connection, expectReadOnly = true)
            return connection
        } catch (failure: Throwable) {
            runCatching { connection.close() }
            throw failure
        }
    }

    /** A connection opened read-only with `query_only` on; WAL mode is not required. */
    fun openQueryOnly(file: File): SQLiteConnection {
        SqliteRuntimeGuard.failIfRuntimeUnsafe()
        // The driver opens the file read-only. verifySettings skips the journal_mode check, so
        // this works on a file that is not in WAL mode.
        val connection = connect(file, readOnly = true)
        try {
            configureQueryOnly(connection)
            verifySettings(connection, expectReadOnly = true, expectWal = false)
            return connection
        } catch (failure: Throwable) {
            runCatching { connection.close() }
            throw failure
        }
    }

    /** Opens a writable connection that may attach one database. */
    fun openLimited(file: File): SQLiteConnection {
        SqliteRuntimeGuard.failIfRuntimeUnsafe()
        // An attach limit of 1 allows a single ATTACH. The other variants pass 0, so any ATTACH on
        // them fails.
        val connection = connect(file, readOnly = false, attachedLimit = 1)
        try {
            configureWal(connection)
            verifySettings(connection, expectReadOnly = false)
            return connection
        } catch (failure: Throwable) {
            runCatching { connection.close() }
            throw failure
        }
    }

    private fun connect(file: File, readOnly: Boolean, attachedLimit: Int = 0): SQLiteConnection {
        val config = SQLiteConfig().apply {
            setPragma(SQLiteConfig.Pragma.LIMIT_SQL_LENGTH, "262144")
            setPragma(SQLiteConfig.Pragma.LIMIT_VARIABLE_NUMBER, "10000")
            setPragma(SQLiteConfig.Pragma.LIMIT_COLUMN, "2000")
            setPragma(SQLiteConfig.Pragma.LIMIT_EXPR_DEPTH, "1000")
            setPragma(SQLiteConfig.Pragma.LIMIT_COMPOUND_SELECT, "500")
            setPragma(SQLiteConfig.Pragma.LIMIT_FUNCTION_ARG, "100")
            setPragma(SQLiteConfig.Pragma.LIMIT_ATTACHED, attachedLimit.toString())
            setBusyTimeout(5000)
            // IMMEDIATE makes each transaction take the write lock when it begins rather than at
            // its first write. Lock waits then happen up front and fall under the 5000 ms busy
            // timeout.
            transactionMode = SQLiteConfig.TransactionMode.IMMEDIATE
            if (readOnly) this.setReadOnly(true)
        }
        val connection = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}", config.toProperties())
        val sqliteConnection = connection as? SQLiteConnection
        if (sqliteConnection == null) {
            runCatching { connection.close() }
            fail(
                ErrorCode.INTERNAL,
                "Expected an org.sqlite driver connection but got ${connection::class.java.name}. " +
                    "Another JDBC driver is registered for jdbc:sqlite URLs.",
            )
        }
        return sqliteConnection
    }

    private fun configureWal(connection: Connection) {
        // Setting journal_mode returns the mode actually in effect. A location that cannot use WAL
        // reports another mode, such as "delete", and the open is refused instead of continuing.
        val journalMode = queryString(connection, "PRAGMA journal_mode=WAL")
        if (!journalMode.equals("wal", ignoreCase = true)) {
            fail(
                ErrorCode.WAL_UNAVAILABLE,
                "Project DB requires SQLite WAL mode; this location reported '$journalMode'.",
                listOf(
                    "Move the project to a local disk. WAL needs real filesystem shared-memory, " +
                        "which network shares and some cloud-sync folders do not provide.",
                    "Project DB stays closed rather than running in a mode that cannot support " +
                        "concurrent readers safely.",
                ),
            )
        }
        execute(connection, "PRAGMA foreign_keys=ON")
        execute(connection, "PRAGMA trusted_schema=OFF")
        execute(connection, "PRAGMA synchronous=FULL")
        // 67108864 bytes is 64 × 1024 × 1024, a 64 MiB cap on the WAL file left after checkpoints.
        execute(connection, "PRAGMA journal_size_limit=67108864")
        execute(connection, "PRAGMA busy_timeout=5000")
    }

    private fun configureQueryOnly(connection: Connection) {
        execute(connection, "PRAGMA foreign_keys=ON")
        execute(connection, "PRAGMA trusted_schema=OFF")
        execute(connection, "PRAGMA busy_timeout=5000")
        execute(connection, "PRAGMA query_only=ON")
    }

    private fun verifySettings(
        connection: Connection,
        expectReadOnly: Boolean,
        expectWal: Boolean = true,
    ) {
        // Mismatches are collected before failing, so one error names every rejected setting. For
        // example, a writer reporting foreign_keys 0 gives "foreign_keys expected 1 but reported
        // 0".
        val mismatches = mutableListOf<String>()
        if (expectWal) {
            checkPragma(mismatches, "journal_mode", "wal", queryString(connection, "PRAGMA journal_mode"))
        }
        checkPragma(mismatches, "foreign_keys", "1", queryString(connection, "PRAGMA foreign_keys"))
        checkPragma(mismatches, "trusted_schema", "0", queryString(connection, "PRAGMA trusted_schema"))
        checkPragma(
            mismatches,
            "query_only",
            if (expectReadOnly) "1" else "0",
            queryString(connection, "PRAGMA query_only"),
        )
        // synchronous is checked only for writable connections, because only configureWal sets it;
        // 2 is FULL.
        if (!expectReadOnly) {
            checkPragma(mismatches, "synchronous", "2", queryString(connection, "PRAGMA synchronous"))
        }
        if (mismatches.isNotEmpty()) {
            fail(
                ErrorCode.CONNECTION_PRAGMA_MISMATCH,
                "Project DB connection did not accept required settings: ${mismatches.joinToString("; ")}.",
                listOf(
                    "Confirm the project folder is on a local filesystem.",
                    "Confirm no other SQLite driver or native library is overriding Ipek's settings.",
                ),
            )
        }
    }

    /** Runs `PRAGMA optimize` under a query timeout; a failure is only logged. */
    fun optimize(connection: Connection, timeoutSeconds: Int = 5) {
        try {
            connection.createStatement().use { statement ->
                statement.queryTimeout = timeoutSeconds
                statement.execute("PRAGMA optimize")
            }
        } catch (failure: Throwable) {
            log.debug(failure) { "PRAGMA optimize did not complete; query plans stay as they were" }
        }
    }

    fun execute(connection: Connection, sql: String) {
        connection.createStatement().use { it.execute(sql) }
    }

    /**
     * Returns the first column of the first row, or null when the statement yields no rows.
     */
    fun queryString(connection: Connection, sql: String): String? =
        connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { resultSet -> if (resultSet.next()) resultSet.getString(1) else null }
        }

    private fun checkPragma(mismatches: MutableList<String>, name: String, expected: String, actual: String?) {
        // The comparison ignores case, so "WAL" matches "wal". A null actual value never matches
        // and is reported as "nothing".
        if (!expected.equals(actual, ignoreCase = true)) {
            mismatches.add("$name expected $expected but reported ${actual ?: "nothing"}")
        }
    }
}
