package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The agent's dashboard tools on the open project. */
class IpekMcpDashboardServiceTest {
    private val parent: File = Files.createTempDirectory("ipek-mcp-dashboards").toFile()
    private val manager = ProjectDatabaseManager()
    private val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
    private val repository = ProjectRepositoryImpl(
        preferences = settings,
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val service = IpekMcpDashboardService(
        repository, settings, ProjectDbStore(), publicationAppDataDir = File(parent, "app-data"),
    )

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        parent.deleteRecursively()
    }

    private fun openProject(): File = runBlocking {
        val project = repository.createProject("Shop", parent.absolutePath).getOrThrow()
        repository.openProject(project.id)
        File(project.folderPath)
    }

    private fun args(vararg pairs: Pair<String, Any>) = JsonObject(
        pairs.associate { (key, value) ->
            key to when (value) {
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    private suspend fun call(tool: String, arguments: JsonObject = JsonObject(emptyMap())): ControlToolResult =
        assertNotNull(service.callTool(tool, arguments), tool)

    private fun ControlToolResult.field(name: String): String =
        structuredContent.jsonObject[name]!!.jsonPrimitive.content

    @Test
    fun `the agent creates a dashboard, writes its source and patches it only against the current hash`() = runBlocking<Unit> {
        openProject()
        val refused = call("create_dashboard", args("title" to "Orders"))
        assertTrue(refused.isError)
        assertEquals("invalid_dashboard_request", refused.field("errorCode"))

        val created = call("create_dashboard", args("title" to "Orders", "confirmCreate" to true))
        assertFalse(created.isError, created.text)
        val id = created.field("dashboardId")

        val source = call("create_dashboard_source", args("dashboardId" to id, "confirmCreate" to true))
        assertFalse(source.isError, source.text)
        val hash = source.field("contentHash")

        val read = call("get_dashboard_source", args("dashboardId" to id))
        assertEquals("true", read.field("exists"))
        assertEquals(hash, read.field("contentHash"))
        val content = read.field("content")
        assertTrue("class Dashboard" in content, content)

        val patched = call(
            "patch_dashboard_source",
            args("dashboardId" to id, "find" to "class Dashboard", "replace" to "class OrdersDashboard", "expectedHash" to hash),
        )
        assertFalse(patched.isError, patched.text)
        assertTrue("class OrdersDashboard" in call("get_dashboard_source", args("dashboardId" to id)).field("content"))

        val stale = call(
            "patch_dashboard_source",
            args("dashboardId" to id, "find" to "OrdersDashboard", "replace" to "Other", "expectedHash" to hash),
        )
        assertTrue(stale.isError, stale.text)

        val listed = call("list_dashboards").structuredContent.jsonObject["dashboards"]!!.jsonArray
            .map { it.jsonObject }.single { it["dashboardId"]!!.jsonPrimitive.content == id }
        assertEquals("true", listed["authoredSourceExists"]!!.jsonPrimitive.content)
        assertEquals("false", listed["active"]!!.jsonPrimitive.content)
    }

    @Test
    fun `the view section lists the view runtime's API`() = runBlocking<Unit> {
        val view = call("get_dashboard_style_guide", args("section" to "view"))
        assertFalse(view.isError, view.text)
        listOf("ipek.dashboard(", "v.h(tag, props, children)", "v.rows(datasetId)", "v.actionForm(").forEach {
            assertTrue(it in view.text, it)
        }
    }

    @Test
    fun `publication needs an open project, a reviewed hash, an active build and a hosting sign-in`() = runBlocking<Unit> {
        assertEquals("no_project_open", call("list_dashboards").field("errorCode"))

        openProject()
        val id = call("create_dashboard", args("title" to "Orders", "confirmCreate" to true)).field("dashboardId")
        val noHash = call("prepare_dashboard_publication", args("dashboardId" to id, "confirmPrepare" to true))
        assertEquals("invalid_dashboard_request", noHash.field("errorCode"))
        assertTrue("hash" in noHash.text, noHash.text)

        val notBuilt = call("prepare_dashboard_publication", args("dashboardId" to id, "confirmPrepare" to true, "expectedArtifactHash" to "a".repeat(64)))
        assertTrue(notBuilt.isError, notBuilt.text)
        assertTrue("active" in notBuilt.text, notBuilt.text)

        assertEquals("publisher_sign_in_required", call("list_hosted_dashboard_destinations").field("errorCode"))
    }
}
