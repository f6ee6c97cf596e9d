package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Dashboard reads go through one read-only snapshot; shutdown checkpoints every open store. */
class ProjectDbSnapshotTest {
    private val projectDir: File = Files.createTempDirectory("ipek-projectdb-snapshot").toFile()
    private val dbFile = File(projectDir, "project.db")
    private val worker = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")
    private val dashboard = RunSource2.DashboardSource("sales")
    private val store = ProjectDbStore()

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    private fun seed() = runBlocking {
        val db = ProjectDb(projectDir, dbFile)
        db.executeWrite { db.initialize(it) }
        SchemaMigrator.applyMigrations(
            db, ProjectDbContext(projectDir), worker,
            listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")),
            isCancelled = { false }, onSnapshot = { null },
        )
        db.shutdownGracefully()
        store.batch("INSERT INTO orders(status) VALUES (?)", listOf(listOf("open"), listOf("done")), 100, 1_000_000L, dbFile, null, worker, null, null, null)
    }

    @Test
    fun `a dashboard snapshot reads rows at one revision and refuses writes`() = runBlocking {
        assertFalse(store.readStoreRevisions(dbFile).initialized)
        seed()
        val revisions = store.readStoreRevisions(dbFile)
        assertTrue(revisions.initialized)
        val open = store.queryMapped(dbFile, dashboard, fetchRows = true) { snapshot ->
            assertEquals(revisions, snapshot.revisions)
            snapshot.query("SELECT count(*) AS n FROM orders WHERE status = ?", listOf("open")).rows.single()[0]
        }
        assertEquals(1L, (open as Number).toLong())
        store.queryMapped(dbFile, dashboard, fetchRows = true) { snapshot ->
            assertFailsWith<DatastoreException> { snapshot.query("DELETE FROM orders", emptyList()) }
            assertFailsWith<DatastoreException> { snapshot.query("SELECT 1; DELETE FROM orders", emptyList()) }
        }
        assertFailsWith<DatastoreException> {
            store.queryMapped(dbFile, dashboard, fetchRows = false) { it.query("SELECT 1", emptyList()) }
        }
        assertEquals(2L, store.countRows(dbFile, "orders"))
    }

    @Test
    fun `closing all sessions checkpoints the write-ahead log`() = runBlocking {
        seed()
        val results = store.closeAllSessions(5_000)
        assertEquals(1, results.size)
        assertTrue(results.single().checkpointComplete)
        assertEquals(0L, File(projectDir, "project.db-wal").let { if (it.exists()) it.length() else 0L })
        // A closed store is opened afresh by the next call.
        assertEquals(2L, store.countRows(dbFile, "orders"))
    }
}
