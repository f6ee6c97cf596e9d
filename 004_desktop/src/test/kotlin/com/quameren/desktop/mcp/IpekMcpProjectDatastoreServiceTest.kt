package com.quameren.desktop.mcp

import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class IpekMcpProjectDatastoreServiceTest {
    private val parent: File = Files.createTempDirectory("ipek-mcp-projectdb").toFile()
    private val manager = ProjectDatabaseManager()
    private val repository = ProjectRepositoryImpl(
        preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val store = ProjectDbStore()
    private val worker = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        parent.deleteRecursively()
    }

    private fun openSeededProject(): File = runBlocking {
        val project = repository.createProject("Shop", parent.absolutePath).getOrThrow()
        repository.openProject(project.id)
        val root = File(project.folderPath)
        store.runMigrations(root, worker, listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")))
        store.executeBatch(root, worker, "INSERT INTO orders(status) VALUES (?)", listOf(listOf("new"), listOf("paid"), listOf("new")))
        root
    }

    private suspend fun IpekMcpProjectDatastoreService.call(tool: String, arguments: JsonObject) =
        callTool(tool, arguments, "agent", "test-client")!!.result

    private fun sql(sql: String, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        put("sql", sql)
        extra()
    }

    @Test
    fun `the agent inspects, queries and changes rows of the open project's Project DB`() = runBlocking<Unit> {
        openSeededProject()
        val service = IpekMcpProjectDatastoreService(repository, store, IpekMcpAuditLog())

        val tables = service.call("inspect_project_datastore", buildJsonObject { put("action", "list_tables") }).tables
        assertEquals("acme.orders", tables.single { it.name == "orders" }.owner)
        assertEquals(1, service.datastoreSummary(null)!!.tableCount)

        val counted = service.call("query_project_datastore", sql("SELECT count(*) AS n FROM orders WHERE status = 'new'"))
        assertEquals(listOf(listOf("2")), counted.rows)

        val refused = service.call("execute_project_datastore", sql("UPDATE orders SET status = 'paid' WHERE id = 1"))
        assertEquals("confirm_write_required", refused.errorCode)
        val applied = service.call("execute_project_datastore", sql("UPDATE orders SET status = 'paid' WHERE id = 1") { put("confirmWrite", true) })
        assertTrue(applied.ok, applied.message)
        assertEquals(1, applied.rowsAffected)
        assertEquals(listOf(listOf("1")), service.call("query_project_datastore", sql("SELECT count(*) FROM orders WHERE status = 'new'")).rows)
    }

    @Test
    fun `a destructive change applies only with its preview's token, after a recovery snapshot`() = runBlocking<Unit> {
        val root = openSeededProject()
        val service = IpekMcpProjectDatastoreService(repository, store)
        val deleteAll = "DELETE FROM orders"

        val unreviewed = service.call("execute_project_datastore", sql(deleteAll) { put("confirmWrite", true) })
        assertEquals("preview_required", unreviewed.errorCode)

        val preview = service.call("execute_project_datastore", sql(deleteAll) { put("mode", "preview") })
        assertTrue(preview.destructive)
        val token = assertNotNull(preview.planToken)

        val confirmed: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {
            put("confirmWrite", true)
            put("confirmDestructive", true)
            put("planToken", token)
        }
        val applied = service.call("execute_project_datastore", sql(deleteAll, confirmed))
        assertTrue(applied.ok, applied.message)
        assertEquals(3, applied.rowsAffected)
        assertTrue(File(assertNotNull(applied.recoverySnapshotPath)).isFile)
        assertTrue(File(root, "datastore-backups").listFiles()!!.isNotEmpty())

        // The token was used up by the change it allowed.
        assertEquals("preview_required", service.call("execute_project_datastore", sql(deleteAll, confirmed)).errorCode)

        val schemaChange = service.call("execute_project_datastore", sql("DROP TABLE orders") { put("mode", "preview") })
        assertFalse(schemaChange.ok)
    }

    @Test
    fun `an owner reset drops the owner's tables only after preview and exact confirmation`() = runBlocking<Unit> {
        openSeededProject()
        val service = IpekMcpProjectDatastoreService(repository, store)
        val preview = service.call("reset_project_datastore_owner", buildJsonObject { put("owner", "acme.orders") })
        assertEquals(listOf("orders"), preview.ownerResetPreview!!.tables.map { it.name })
        assertEquals(3L, preview.ownerResetPreview!!.totalRows)

        val wrongOwner = service.call(
            "reset_project_datastore_owner",
            buildJsonObject {
                put("owner", "acme.orders")
                put("mode", "apply")
                put("planToken", preview.planToken)
                put("confirmDestructive", true)
                put("confirmOwner", "acme")
            },
        )
        assertEquals("preview_required", wrongOwner.errorCode)

        val again = service.call("reset_project_datastore_owner", buildJsonObject { put("owner", "acme.orders") })
        val reset = service.call(
            "reset_project_datastore_owner",
            buildJsonObject {
                put("owner", "acme.orders")
                put("mode", "apply")
                put("planToken", again.planToken)
                put("confirmDestructive", true)
                put("confirmOwner", "acme.orders")
            },
        )
        assertTrue(reset.ok, reset.message)
        assertEquals(listOf("orders"), reset.changedTables)
        assertTrue(service.call("inspect_project_datastore", buildJsonObject { put("action", "list_tables") }).tables.none { it.name == "orders" })
    }
}
