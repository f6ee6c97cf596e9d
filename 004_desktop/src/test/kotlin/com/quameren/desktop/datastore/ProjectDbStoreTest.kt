package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The Project DB service runs single and batched writes as journaled commits on the project's file. */
class ProjectDbStoreTest {
    private val projectDir: File = Files.createTempDirectory("ipek-projectdb-store").toFile()
    private val dbFile = File(projectDir, "project.db")
    private val source = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")
    private val service = ProjectDbStore()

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
            listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT UNIQUE)")),
            isCancelled = { false },
            onSnapshot = { null },
        )
        db.shutdownGracefully()
    }

    private fun revisionAndRows(): Pair<Long, String?> = runBlocking {
        val db = ProjectDb(projectDir, dbFile)
        try {
            db.executeRead { c -> ProjectDbSchema.getMetaLong(c, "data_revision") to SqliteConnections.queryString(c, "SELECT group_concat(status) FROM orders") }
        } finally {
            db.shutdownGracefully()
        }
    }

    @Test
    fun `execute and batch commit rows and advance the data revision`() = runBlocking {
        seed()
        val (before, _) = revisionAndRows()
        val one = service.execute("INSERT INTO orders(status) VALUES (?)", listOf("open"), dbFile, null, source, null, null, null)
        assertEquals(1L, one.rowsAffected)
        assertEquals(before + 1, one.dataRevision)
        val many = service.batch(
            "INSERT INTO orders(status) VALUES (?)", listOf(listOf("a"), listOf("b")), 100, 1_000_000L,
            dbFile, "key-1", source, 1000L, 30L, null,
        )
        assertEquals(2, many.parameterSetsApplied)
        assertEquals(2L, many.rowsAffected)
        assertEquals(before + 2, many.dataRevision)
        assertEquals(before + 2 to "open,a,b", revisionAndRows())
    }

    @Test
    fun `an empty batch writes nothing and a failing batch rolls back as a SQL error`() = runBlocking {
        seed()
        val (before, _) = revisionAndRows()
        val empty = service.batch("INSERT INTO orders(status) VALUES (?)", emptyList(), 100, 1_000_000L, dbFile, null, source, null, null, null)
        assertEquals(0, empty.parameterSetsApplied)
        assertEquals(before, empty.dataRevision)
        val failed = assertFailsWith<DatastoreException> {
            service.batch(
                "INSERT INTO orders(status) VALUES (?)", listOf(listOf("x"), listOf("x")), 100, 1_000_000L,
                dbFile, null, source, null, null, null,
            )
        }
        assertEquals(ErrorCode.SQL_ERROR, failed.code)
        assertEquals(before to null, revisionAndRows())
    }

    @Test
    fun `inputs over the surface limits are refused before the file is opened`() {
        val refused = assertFailsWith<DatastoreException> {
            runBlocking {
                service.batch("INSERT INTO orders(status) VALUES (?)", listOf(listOf("a"), listOf("b")), 1, 1_000_000L, dbFile, null, source, null, null, null)
            }
        }
        assertEquals(ErrorCode.LIMIT_EXCEEDED, refused.code)
        assertEquals(false, dbFile.exists())
    }
}
