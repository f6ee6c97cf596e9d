package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** A dashboard's DatastoreWrite step runs as one journaled write through the Project DB services. */
class DatastoreWriteTest {
    private val projectDir: File = Files.createTempDirectory("ipek-projectdb-write").toFile()
    private val store = ProjectDb(projectDir, File(projectDir, "project.db"))
    private val dashboard = RunSource2.DashboardSource("project-dashboard")

    @AfterTest
    fun cleanUp() {
        store.close()
        projectDir.deleteRecursively()
    }

    private fun seed() = runBlocking {
        store.executeWrite { store.initialize(it) }
        SchemaMigrator.applyMigrations(
            store,
            ProjectDbContext(projectDir),
            RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders"),
            listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")),
            isCancelled = { false },
            onSnapshot = { null },
        )
        store.executeWrite { connection ->
            connection.createStatement().use { it.executeUpdate("INSERT INTO orders(status) VALUES ('open'), ('open'), ('closed')") }
        }
    }

    private suspend fun dashboardWrite(sql: String, params: List<Any?>) =
        ProjectDbWriter.write(store, dashboard, "execute", isCancelled = { false }) { connection ->
            val transaction = DatastoreTransaction(connection, mutableSetOf(), System.nanoTime() + 60_000_000_000L) { false }
            DatastoreService(transaction, dashboard, { 0L }, DatastoreInputChecks).update(sql, params)
        }

    @Test
    fun `a dashboard write changes rows, advances the data revision and is journaled`() = runBlocking {
        seed()
        val before = store.executeRead { ProjectDbSchema.getMetaLong(it, "data_revision") }
        val outcome = dashboardWrite("UPDATE orders SET status = ? WHERE status = ?", listOf("done", "open"))
        assertEquals(2L, outcome.value)
        assertEquals(before + 1, outcome.dataRevision)
        store.executeRead { connection ->
            assertEquals("2", SqliteConnections.queryString(connection, "SELECT count(*) FROM orders WHERE status = 'done'"))
            val latest = ProjectDatabase.listJournal(connection, null, 1).single()
            assertEquals(outcome.journalId, latest.journalId)
            assertEquals("dashboard", latest.actorKind)
            assertEquals("committed", latest.status)
        }
    }

    @Test
    fun `a refused write leaves the rows and the revision alone and journals the failure`() = runBlocking {
        seed()
        val before = store.executeRead { ProjectDbSchema.getMetaLong(it, "data_revision") }
        val refused = assertFailsWith<DatastoreException> { dashboardWrite("DROP TABLE orders", emptyList()) }
        assertEquals(ErrorCode.SQL_NOT_ALLOWED, refused.code)
        assertFailsWith<DatastoreException> { dashboardWrite("UPDATE _ipek_meta SET value = '0'", emptyList()) }
        store.executeRead { connection ->
            assertEquals(before, ProjectDbSchema.getMetaLong(connection, "data_revision"))
            assertEquals(3L, ProjectDatabase.countRows(connection, "orders"))
            val latest = ProjectDatabase.listJournal(connection, null, 1).single()
            assertEquals("failed", latest.status)
            assertEquals(ErrorCode.RESERVED_OBJECT.code, latest.errorCode)
        }
    }

    @Test
    fun `a write against revisions the user did not review is refused`() = runBlocking {
        seed()
        val reviewed = store.executeRead { ProjectDbSchema.getMetaLong(it, "data_revision") }
        dashboardWrite("UPDATE orders SET status = 'x' WHERE id = ?", listOf(1))
        val stale = assertFailsWith<DatastoreException> {
            ProjectDbWriter.write(store, dashboard, "execute", isCancelled = { false }, expectedDataRevision = reviewed) { }
        }
        assertEquals(ErrorCode.DATA_REVISION_CONFLICT, stale.code)
    }
}
