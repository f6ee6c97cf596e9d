package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ProjectDbInspectionTest {
    private val projectDir: File = Files.createTempDirectory("ipek-projectdb").toFile()
    private val store = ProjectDb(projectDir, File(projectDir, "project.db"))
    private val worker = RunSource2.WorkerSource(
        workflowId = "wf-1",
        runId = "run-1",
        workerInstanceId = "node-1",
        workerTypeId = "csv-reader",
        basePluginId = "acme.orders",
    )

    @AfterTest
    fun cleanUp() {
        store.close()
        projectDir.deleteRecursively()
    }

    private suspend fun migrate(migration: DatastoreMigration) {
        store.executeWrite { store.initialize(it) }
        SchemaMigrator.applyMigrations(
            store,
            ProjectDbContext(projectDir),
            worker,
            listOf(migration),
            isCancelled = { false },
            onSnapshot = { null },
        )
    }

    private fun openWithOrders(rows: Int = 3) = runBlocking {
        migrate(
            DatastoreMigration(
                1,
                "orders",
                "CREATE TABLE orders(id INTEGER PRIMARY KEY, customer TEXT NOT NULL, total REAL); " +
                    "CREATE INDEX orders_customer ON orders(customer)",
            ),
        )
        store.executeWrite { connection ->
            connection.prepareStatement("INSERT INTO orders(customer, total) VALUES (?, ?)").use { statement ->
                repeat(rows) { index ->
                    statement.setString(1, "customer-$index")
                    statement.setDouble(2, index * 10.0)
                    statement.executeUpdate()
                }
            }
        }
    }

    @Test
    fun `rows page forward and back by key`() = runBlocking {
        openWithOrders(rows = 5)
        store.executeRead { connection ->
            val revision = ProjectDbSchema.getMetaLong(connection, "schema_revision")
            val limits = QueryLimits.standard()
            val first = ProjectDatabase.readPage(connection, "orders", null, 2, revision, limits)
            assertEquals(listOf("customer-0", "customer-1"), first.rows.map { it.string("customer") })
            assertNull(first.previousCursor)
            val second = ProjectDatabase.readPage(connection, "orders", first.nextCursor, 2, revision, limits)
            assertEquals(listOf("customer-2", "customer-3"), second.rows.map { it.string("customer") })
            val back = ProjectDatabase.readPage(connection, "orders", second.previousCursor, 2, revision, limits)
            assertEquals(listOf("customer-0", "customer-1"), back.rows.map { it.string("customer") })
            // A cursor from before a schema change is refused.
            val stale = assertFailsWith<DatastoreException> {
                ProjectDatabase.readPage(connection, "orders", first.nextCursor, 2, revision + 1, limits)
            }
            assertEquals(ErrorCode.PLAN_TOKEN_INVALID, stale.code)
        }
    }

    @Test
    fun `rows of a table keyed by two columns page back to the rows just before`() = runBlocking {
        migrate(
            DatastoreMigration(
                1,
                "shifts",
                "CREATE TABLE shifts(day INTEGER NOT NULL, slot INTEGER NOT NULL, PRIMARY KEY(day, slot)) WITHOUT ROWID",
            ),
        )
        store.executeWrite { connection ->
            connection.createStatement().use { it.executeUpdate("INSERT INTO shifts VALUES (1, 1), (1, 2), (2, 1), (2, 2), (3, 1), (3, 2)") }
        }
        store.executeRead { connection ->
            val revision = ProjectDbSchema.getMetaLong(connection, "schema_revision")
            val limits = QueryLimits.standard()
            val first = ProjectDatabase.readPage(connection, "shifts", null, 2, revision, limits)
            val second = ProjectDatabase.readPage(connection, "shifts", first.nextCursor, 2, revision, limits)
            val third = ProjectDatabase.readPage(connection, "shifts", second.nextCursor, 2, revision, limits)
            assertEquals(listOf("3/1", "3/2"), third.rows.map { "${it.long("day")}/${it.long("slot")}" })
            val back = ProjectDatabase.readPage(connection, "shifts", third.previousCursor, 2, revision, limits)
            assertEquals(listOf("2/1", "2/2"), back.rows.map { "${it.long("day")}/${it.long("slot")}" })
        }
    }

    @Test
    fun `a write in a read query and a second statement are refused`() {
        val write = assertFailsWith<DatastoreException> { SqlStatementGuard.parseForQuery("DELETE FROM orders") }
        assertEquals(ErrorCode.SQL_NOT_ALLOWED, write.code)
        assertFailsWith<DatastoreException> { SqlStatementGuard.parseForQuery("SELECT 1; DROP TABLE orders") }
        // A write keyword inside a string literal is data, not a statement.
        assertEquals(SqlStatementKind.SELECT, SqlStatementGuard.parseForQuery("SELECT 'DELETE FROM orders'").kind)
        // Platform bookkeeping tables stay out of reach of a plain query.
        assertFailsWith<DatastoreException> { SqlStatementGuard.parseForQuery("SELECT * FROM _ipek_journal") }
    }

    @Test
    fun `a destructive migration without consent is refused`() {
        val refused = assertFailsWith<DatastoreException> {
            SqlStatementGuard.parseMigration("DELETE FROM orders", allowDestructive = false)
        }
        assertEquals(ErrorCode.SQL_NOT_ALLOWED, refused.code)
    }
}
