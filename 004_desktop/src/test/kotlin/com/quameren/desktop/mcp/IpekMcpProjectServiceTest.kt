package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ProjectWorkspaceGate
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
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
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IpekMcpProjectServiceTest {
    private val parent: File = Files.createTempDirectory("ipek-mcp-projects").toFile()
    private val manager = ProjectDatabaseManager()
    private val repository = ProjectRepositoryImpl(
        preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        parent.deleteRecursively()
    }

    private suspend fun IpekMcpProjectService.call(tool: String, arguments: JsonObject = JsonObject(emptyMap())) =
        callTool(tool, arguments)!!.result

    @Test
    fun `the open project, its list and its files are served through the project tools`() = runBlocking<Unit> {
        val alpha = repository.createProject("Alpha", parent.absolutePath).getOrThrow()
        repository.createProject("Beta", parent.absolutePath).getOrThrow()
        repository.openProject(alpha.id)
        val service = IpekMcpProjectService(projectRepository = repository, auditLog = IpekMcpAuditLog())

        val current = service.call("get_current_project")
        assertTrue(current.ok)
        assertEquals(alpha.id, current.currentProjectId)
        assertEquals(listOf("Alpha", "Beta"), service.call("list_projects").projects.map { it.name })

        val secret = "sk-ant-" + "b".repeat(24)
        val written = service.call(
            "write_project_file",
            buildJsonObject {
                put("path", "notes/plan.txt")
                put("content", "key = $secret\nsecond line")
            },
        )
        assertTrue(written.ok, written.message)
        assertTrue(File(alpha.folderPath, "notes/plan.txt").isFile)

        val read = service.call("read_project_file", buildJsonObject { put("path", "notes/plan.txt") }).file!!
        assertEquals("notes/plan.txt", read.path)
        assertFalse(secret in read.content!!)
        assertTrue(read.redacted)
        assertTrue("second line" in read.content!!)

        val listed = service.call("list_project_files", buildJsonObject { put("path", "notes") })
        assertEquals(listOf("notes/plan.txt"), listed.files.map { it.path })
    }

    @Test
    fun `a text file cut inside a multi-byte character is read as text up to that character`() = runBlocking<Unit> {
        val alpha = repository.createProject("Alpha", parent.absolutePath).getOrThrow()
        repository.openProject(alpha.id)
        val service = IpekMcpProjectService(projectRepository = repository, auditLog = IpekMcpAuditLog())
        File(alpha.folderPath, "notes.txt").writeText("äöü")

        val read = service.call("read_project_file", buildJsonObject { put("path", "notes.txt"); put("maxBytes", 3) }).file!!
        assertEquals("utf-8", read.encoding)
        assertEquals("ä", read.content)
        assertTrue(read.truncated)
    }

    @Test
    fun `paths outside the project, existing files and a missing workspace are refused`() = runBlocking<Unit> {
        val alpha = repository.createProject("Alpha", parent.absolutePath).getOrThrow()
        repository.openProject(alpha.id)
        File(alpha.folderPath, "a.txt").writeText("old")
        val service = IpekMcpProjectService(projectRepository = repository)

        val escape = service.call("read_project_file", buildJsonObject { put("path", "../outside.txt") })
        assertEquals("invalid_path", escape.errorCode)
        val overwrite = service.call(
            "write_project_file",
            buildJsonObject {
                put("path", "a.txt")
                put("content", "new")
            },
        )
        assertEquals("file_exists", overwrite.errorCode)
        assertEquals("old", File(alpha.folderPath, "a.txt").readText())
        assertEquals("invalid_arguments", service.call("read_project_file").errorCode)
        assertEquals("workspace_not_ready", service.call("open_project", buildJsonObject { put("projectId", alpha.id) }).errorCode)
        assertNull(service.callTool("run_workflow", JsonObject(emptyMap())))
    }

    @Test
    fun `open_project goes through the workspace gate and close_project clears the open project`() = runBlocking<Unit> {
        val alpha = repository.createProject("Alpha", parent.absolutePath).getOrThrow()
        val gate = ProjectWorkspaceGate()
        gate.register(object : ProjectWorkspaceGate.Handler {
            override suspend fun openProject(project: Project): Result<Unit> = runCatching { repository.openProject(project.id) }
            override suspend fun openProjectByName(name: String): Result<Unit> = Result.failure(IllegalStateException(name))
        })
        val service = IpekMcpProjectService(projectRepository = repository, workspaceGate = gate)

        assertTrue(service.call("open_project", buildJsonObject { put("name", "alpha") }).ok)
        assertEquals(alpha.id, repository.getCurrentProject()?.id)
        assertTrue(service.call("close_project").ok)
        assertNull(repository.getCurrentProject())
        assertEquals("no_project_open", service.call("list_project_files").errorCode)
    }
}
