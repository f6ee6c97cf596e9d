package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.workerplugin.sdk.datastore.ProjectDatastoreException
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** A worker's `context.projectDatastore`: the project's Project DB through the store, behind the capability gate. */
class ProjectDatastoreAdapterTest {
    private val projectRoot: File = Files.createTempDirectory("worker-datastore").toFile()
    private val actor = RunSource2.WorkerSource("wf", "run-1", "node-1", "acme.notes@v1", "acme.notes", workerVersion = 1)

    @AfterTest
    fun cleanUp() {
        projectRoot.deleteRecursively()
    }

    @Test
    fun `a declaring worker migrates, writes, reads and keeps KV state in the project's datastore, transactions included`() = runBlocking {
        val datastore = ProjectDatastoreAdapter(ProjectDbStore(), projectRoot, actor, declaresDatastore = true)

        val migration = datastore.migrate(arrayOf(DatastoreMigration(1, "notes", "CREATE TABLE notes(id INTEGER PRIMARY KEY, body TEXT NOT NULL)")))
        assertEquals(listOf(1), migration.appliedVersions)
        assertEquals(1L, datastore.execute("INSERT INTO notes(body) VALUES (?)", listOf("first")))
        assertEquals(2, datastore.executeBatch("INSERT INTO notes(body) VALUES (?)", listOf(listOf("second"), listOf("third"))).parameterSetsApplied)
        datastore.transaction { execute("UPDATE notes SET body = ? WHERE id = ?", listOf("changed", 1)) }

        val rows = datastore.query("SELECT body FROM notes ORDER BY id").rows.map { it.value("body") }
        assertEquals(listOf("changed", "second", "third"), rows)
        val streamed = mutableListOf<Any?>()
        val summary = datastore.forEachRow("SELECT id FROM notes ORDER BY id", maxRows = 2) { streamed += it.value("id") }
        assertEquals(2L, summary.rowsVisited)
        assertEquals(true, summary.truncated)

        datastore.kv.put("cursor", "42")
        assertEquals("42", datastore.kv.get("cursor"))
        datastore.kv.delete("cursor")
        assertNull(datastore.kv.get("cursor"))
        assertEquals(true, File(projectRoot, "datastore.db").isFile)
    }

    @Test
    fun `an undeclared worker is refused before any database work, and a bad statement surfaces as the SDK's error`() = runBlocking {
        val undeclared = ProjectDatastoreAdapter(ProjectDbStore(), projectRoot, actor, declaresDatastore = false)
        val refused = assertFailsWith<ProjectDatastoreException> { undeclared.query("SELECT 1") }
        assertEquals(ProjectDatastoreException.CODE_UNDECLARED_CAPABILITY, refused.code)
        assertEquals(false, File(projectRoot, "datastore.db").exists())

        val declared = ProjectDatastoreAdapter(ProjectDbStore(), projectRoot, actor, declaresDatastore = true)
        val failed = assertFailsWith<ProjectDatastoreException> { declared.execute("INSERT INTO missing_table VALUES (1)") }
        assertEquals(false, failed.code.isBlank())
    }
}
