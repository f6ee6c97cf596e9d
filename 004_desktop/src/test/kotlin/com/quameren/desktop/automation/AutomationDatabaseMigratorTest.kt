package com.quameren.desktop.automation

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AutomationDatabaseMigratorTest {
    private val dir: File = Files.createTempDirectory("ipek-automation-migrate").toFile()
    private val file = File(dir, "automation.db")

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    private fun JdbcSqliteDriver.long(sql: String): Long =
        executeQuery(null, sql, { cursor -> QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L) }, 0).value

    @Test
    fun `a version 1 database is brought to version 2 and keeps its rows`() {
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}").use { driver ->
            AutomationDatabase.Schema.create(driver)
            driver.execute(null, "DROP TABLE AutomationNotificationDelivery", 0)
            driver.execute(null, "PRAGMA user_version = 1", 0)
            AutomationDatabase(driver).queries.ensureDeviceState("device-1", 5L)
        }

        AppWindowManager(file).use { manager ->
            assertEquals("device-1", manager.store().deviceId())
            manager.queries.upsertNotificationDelivery("k", "p", "s", "MISSED", 1L, 0L, 1L)
        }
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}").use { driver ->
            assertEquals(2L, driver.long("PRAGMA user_version"))
            assertEquals(1L, driver.long("SELECT COUNT(*) FROM AutomationNotificationDelivery"))
        }
    }

    @Test
    fun `a database written by a newer version is refused and left as it is`() {
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}").use { driver ->
            driver.execute(null, "PRAGMA user_version = 3", 0)
        }

        val error = assertFailsWith<IllegalArgumentException> { AppWindowManager(file) }

        assertTrue(error.message!!.contains("newer Ipek version (3)"))
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}").use { driver ->
            assertEquals(3L, driver.long("PRAGMA user_version"))
            assertEquals(0L, driver.long("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'"))
        }
    }
}
