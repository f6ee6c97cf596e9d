package com.quameren.desktop.automation

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation2.AutomationSchemaQueries
import com.quameren.desktop.database.SqliteConnectionPolicy
import com.quameren.desktop.platform.AppPaths
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Owns the device-wide automation database (`automation.db` in the app-data folder): opens it,
 * brings its schema up to date, and runs queued writes one at a time off the caller's thread.
 */
class AppWindowManager(
    databaseFile: File = File(AppPaths.getAppDataDir(), "automation.db"),
) : AutoCloseable {
    private val logger = KotlinLogging.logger {}
    private val driver: JdbcSqliteDriver = SqliteConnectionPolicy.open(databaseFile)
    val database: AutomationDatabase =
        try {
            AutomationDatabaseMigrator.migrate(driver)
            AutomationDatabase(driver)
        } catch (error: Throwable) {
            driver.close()
            throw error
        }
    val queries: AutomationSchemaQueries
        get() = database.queries
    private val store by lazy { AutomationStore(this) }
    private val writer: ExecutorService =
        Executors.newSingleThreadExecutor { task -> Thread(task, "ipek-automation-db").apply { isDaemon = true } }

    fun store(): AutomationStore = store

    /** Runs [write] on the single writer thread; a failing write is logged and dropped. */
    fun enqueue(write: () -> Unit) {
        writer.execute {
            runCatching(write).onFailure { logger.error(it) { "Automation database write failed" } }
        }
    }

    override fun close() {
        // Writes already queued finish before the connection closes.
        writer.shutdown()
        runCatching { writer.awaitTermination(5, TimeUnit.SECONDS) }
        driver.close()
    }
}
