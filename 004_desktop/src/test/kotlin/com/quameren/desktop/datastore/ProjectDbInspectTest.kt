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
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Project DB screen's reads, checks, backup, CSV export and owner reset through ProjectDbStore. */
class ProjectDbInspectTest {
    private val projectDir: File = Files.createTempDirectory("ipek-projectdb-inspect").toFile()
    private val dbFile = File(projectDir, "project.db")
    private val source = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")
    private val store = ProjectDbStore()

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    private fun seed() = runBlocking {
        val db = ProjectDb(projectDir, dbFile)
        db.executeWrite { db.initialize(it) }
        SchemaMigrator.applyMigrations(
            db,
            ProjectDbContext(projectDir),
            source,
            listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT, doc BLOB)")),
            isCancelled = { false },
            onSnapshot = { null },
        )
        db.shutdownGracefully()
        store.batch(
            "INSERT INTO orders(status, doc) VALUES (?, ?)",
            (1..5).map { listOf(if (it == 3) "=SUM(A1)" else "s$it, \"q\"", byteArrayOf(it.toByte())) },
            100, 1_000_000L, dbFile, null, source, null, null, null,
        )
    }

    @Test
    fun `browse tables, page rows, read schema, check, back up and export a table`() = runBlocking {
        assertFalse(store.deleteStore(dbFile).initialized)
        seed()
        val summary = store.deleteStore(dbFile)
        assertTrue(summary.initialized)
        val tables = store.listEntries(dbFile, false)
        assertEquals(listOf("orders" to "acme.orders"), tables.map { it.name to it.owner })
        assertTrue(store.listEntries(dbFile, true).any { it.isPlatformTable })
        assertEquals(5L, store.countRows(dbFile, "orders"))

        val first = store.scanRows(dbFile, "orders", null, 2)
        assertEquals(2, first.rows.size)
        val second = store.scanRows(dbFile, "orders", first.nextCursor, 2)
        assertEquals(listOf(3L, 4L), second.rows.map { (it[0] as Number).toLong() })
        assertEquals(listOf("id", "status", "doc"), store.tableSchema(dbFile, "orders").columns.map { it.name })
        assertTrue(store.listChanges(dbFile, "orders", 10).isNotEmpty())

        val check = store.checkIntegrity(dbFile, true)
        assertTrue(check.ok)
        assertEquals("ok", store.deleteStore(dbFile).integrityStatus)

        val backup = store.replaceStore(dbFile, File(projectDir, "backups/one.db"), "manual backup")
        assertTrue(backup.quickCheckOk)
        assertEquals(File(backup.path).length(), backup.sizeBytes)
        assertEquals(backup.createdAt, store.deleteStore(dbFile).latestVerifiedBackupAt)
        assertFailsWith<DatastoreException> { store.replaceStore(dbFile, File(backup.path), "again") }

        val csv = File(projectDir, "out/orders.csv")
        val receipt = store.exportStore(dbFile, "orders", csv, false)
        assertEquals(5L, receipt.rowsWritten)
        assertEquals(listOf("doc"), receipt.blobColumnsOmitted)
        assertEquals(1L, receipt.formulaCellsNeutralized)
        val lines = csv.readText().split("\r\n")
        assertEquals("id,status", lines[0])
        assertEquals("1,\"s1, \"\"q\"\"\"", lines[1])
        assertEquals("3,'=SUM(A1)", lines[3])
    }

    @Test
    fun `owner reset is previewed, refused when stale or unconfirmed, then drops the owner's tables`() = runBlocking {
        seed()
        val preview = store.repairStore(dbFile, "acme.orders")
        assertEquals(listOf("orders"), preview.tables.map { it.name })
        assertEquals(5L, preview.totalRowCount)
        assertFalse(preview.hasBlockers)

        val wrongName = assertFailsWith<DatastoreException> {
            store.runTransaction(dbFile, RunSource2.EngineSource, "acme.orders", preview.dataRevision, preview.schemaRevision, true, "acme")
        }
        assertEquals(ErrorCode.PREVIEW_REQUIRED, wrongName.code)
        store.execute("DELETE FROM orders WHERE id = ?", listOf(1), dbFile, null, source, null, null, null)
        val stale = assertFailsWith<DatastoreException> {
            store.runTransaction(dbFile, RunSource2.EngineSource, "acme.orders", preview.dataRevision, preview.schemaRevision, true, "acme.orders")
        }
        assertEquals(ErrorCode.DATA_REVISION_CONFLICT, stale.code)
        assertEquals(4L, store.countRows(dbFile, "orders"))

        val fresh = store.repairStore(dbFile, "acme.orders")
        val result = store.runTransaction(dbFile, RunSource2.EngineSource, "acme.orders", fresh.dataRevision, fresh.schemaRevision, true, "acme.orders")
        assertEquals(listOf("orders"), result.droppedTables)
        assertTrue(File(result.recoverySnapshot.path).isFile)
        assertTrue(store.listEntries(dbFile, false).isEmpty())
        assertNull(store.deleteStore(dbFile).readOnlyReason)
    }
}
