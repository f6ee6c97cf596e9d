/*
 * Opens SQLite project databases through a JDBC driver with fixed safety settings, then confirms
 * SQLite actually applied them. open creates the parent directory, builds the driver from
 * properties(), and calls verify, which reads each setting back through the scalar helper and
 * throws one exception listing every mismatch.
 */
package com.quameren.desktop.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.Properties
import org.sqlite.SQLiteConfig

object SqliteConnectionPolicy {
    const val BUSY_TIMEOUT_MS = 5000

    fun properties(): Properties = SQLiteConfig().apply {
        enforceForeignKeys(true)
        setBusyTimeout(BUSY_TIMEOUT_MS)
        setJournalMode(SQLiteConfig.JournalMode.WAL)
        setSynchronous(SQLiteConfig.SynchronousMode.FULL)
        setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE)
    }.toProperties()

    fun open(file: File): JdbcSqliteDriver {
        // A file path with no parent skips directory creation.
        file.parentFile?.let { parent ->
            require(parent.exists() || parent.mkdirs()) {
                "Could not create database directory: ${parent.absolutePath}"
            }
        }
        val driver = JdbcSqliteDriver(
            "jdbc:sqlite:${file.absolutePath}",
            properties(),
        )
        try {
            verify(driver)
        } catch (e: Throwable) {
            // Closes the driver so a failed check leaves no open connection; a close failure is
            // attached as suppressed, so the original error still propagates.
            runCatching { driver.close() }.exceptionOrNull()?.let(e::addSuppressed)
            throw e
        }
        return driver
    }

    fun verify(driver: SqlDriver) {
        val foreignKeys = driver.scalar("PRAGMA foreign_keys")
        val busyTimeout = driver.scalar("PRAGMA busy_timeout")?.toLongOrNull()
        val journalMode = driver.scalar("PRAGMA journal_mode")
        val synchronousMode = driver.scalar("PRAGMA synchronous")
        val problems = buildList {
            if (foreignKeys != "1") add("foreign_keys=$foreignKeys")
            // A missing or non-numeric value becomes null and is reported, as is zero or a
            // negative timeout.
            if (busyTimeout == null || busyTimeout <= 0L) add("busy_timeout=$busyTimeout")
            if (journalMode?.equals("wal", ignoreCase = true) != true) add("journal_mode=$journalMode")
            // SQLite reads synchronous back as a number, and 2 is how the FULL mode set in
            // properties() appears.
            if (synchronousMode != "2") add("synchronous=$synchronousMode")
        }
        if (problems.isNotEmpty()) {
            throw ProjectDatabaseConnectionException(
                "SQLite rejected required project safety settings: ${problems.joinToString()}",
            )
        }
    }

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows.
     */
    internal fun SqlDriver.scalar(sql: String): String? =
        executeQuery(null, sql, { cursor ->
            QueryResult.Value(if (cursor.next().value) cursor.getString(0) else null)
        }, 0).value
}
