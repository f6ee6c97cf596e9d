package com.quameren.desktop.agentcontrol

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AgentCheckpointServiceTest {
    private val parent: File = Files.createTempDirectory("ipek-checkpoints").toFile()
    private val manager = ProjectDatabaseManager()
    private val projects = ProjectRepositoryImpl(
        preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val registry = RepositoryRegistry()
    private val planStore = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, manager), NoopAnalytics, projects)
    private val context = IpekActorContext(surface = AgentControlChannel.EXTERNAL_MCP, clientName = "test client")

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        parent.deleteRecursively()
    }

    private fun service() = AgentCheckpointService(
        projectRepository = projects,
        repositoryRegistry = registry,
        projectPlanStore = planStore,
        workerTypeRegistry = WorkerTypeRegistry(),
        workerPluginSourceManager = WorkerPluginSourceManager(),
        settingsRepository = SettingsPreferenceStore(PropertiesSettings(Properties())),
        mutationSignal = McpWorkflowMutationSignal(),
    )

    private fun openProject() = runBlocking {
        val project = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
        projects.openProject(project.id)
        val lease = manager.acquire(project.id, File(project.folderPath))
        registry.updateRepositories(lease.workflowRepository, projectId = project.id)
        project to lease.workflowRepository
    }

    @Test
    fun `a workflow changed after its checkpoint is restored to the saved form`() = runBlocking<Unit> {
        val (_, workflows) = openProject()
        val original = Workflow(name = "Invoices", description = "first")
        workflows.saveWorkflow(original)
        val service = service()
        val arguments = buildJsonObject { put("workflowId", original.id) }

        val manifest = assertNotNull(service.createCheckpoint("update_workflow_metadata", arguments, context))
        workflows.saveWorkflow(original.copy(name = "Renamed", description = "second"))
        val kept = assertNotNull(service.discardUnchangedCheckpoint(manifest))
        val attached = service.attachCheckpointToResult(
            ControlToolResult("done", buildJsonObject { put("ok", true) }, isError = false),
            kept,
        )
        assertEquals(manifest.checkpointId, attached.structuredContent.jsonObject["checkpoint"]!!.jsonObject["checkpointId"]!!.jsonPrimitive.content)

        val listed = service.callTool("list_agent_checkpoints", JsonObject(emptyMap()))!!
        assertEquals(1, listed.structuredContent.jsonObject["checkpoints"]!!.jsonArray.size)
        val restored = service.callTool("restore_agent_checkpoint", buildJsonObject { put("checkpointId", manifest.checkpointId) })!!
        assertTrue(!restored.isError, restored.text)
        val back = workflows.findWorkflow(original.id)!!
        assertEquals("Invoices", back.name)
        assertEquals("first", back.description)
    }

    @Test
    fun `an unchanged target drops its checkpoint, a created one is removed on restore, unknown ids fail`() = runBlocking<Unit> {
        val (project, workflows) = openProject()
        val service = service()
        planStore.withLock { savePlan("## Plan\nv1") }

        val unchanged = assertNotNull(service.createCheckpoint("patch_project_document", JsonObject(emptyMap()), context))
        assertNull(service.discardUnchangedCheckpoint(unchanged))
        assertTrue(service.callTool("get_agent_checkpoint", buildJsonObject { put("checkpointId", unchanged.checkpointId) })!!.isError)
        assertNull(service.createCheckpoint("list_workflows", JsonObject(emptyMap()), context))

        val created = Workflow(name = "New")
        val before = assertNotNull(service.createCheckpoint("apply_workflow_patch", buildJsonObject { put("workflowId", created.id) }, context))
        workflows.saveWorkflow(created)
        assertNotNull(service.discardUnchangedCheckpoint(before))
        val pinned = service.callTool(
            "set_agent_checkpoint_pinned",
            buildJsonObject {
                put("checkpointId", before.checkpointId)
                put("pinned", true)
            },
        )!!
        assertTrue(pinned.structuredContent.jsonObject["checkpoint"]!!.jsonObject["pinned"]!!.jsonPrimitive.boolean)
        service.callTool("restore_agent_checkpoint", buildJsonObject { put("checkpointId", before.checkpointId) })!!
        assertNull(workflows.findWorkflow(created.id))

        val missing = service.callTool("restore_agent_checkpoint", buildJsonObject { put("checkpointId", "../${project.id}") })!!
        assertTrue(missing.isError)
        assertEquals("checkpoint_not_found", missing.structuredContent.jsonObject["errorCode"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a worker source write is restored from its checkpoint, and a source holding a credential is not copied`() = runBlocking<Unit> {
        val previousAppData = System.setProperty("ipek.appDataDir", File(parent, "app-data").absolutePath)
        try {
            openProject()
            val folder = WorkerPluginSourceManager().createPlugin("CSV Splitter").sourceFolder
            val plugin = File(folder, "src/main/kotlin/Plugin.kt").apply { writeText("class Splitter") }
            val service = service()
            val arguments = buildJsonObject { put("sourceId", folder.name) }

            val manifest = assertNotNull(service.createCheckpoint("write_worker_source_file", arguments, context))
            plugin.writeText("class Broken")
            File(folder, "src/main/kotlin/Extra.kt").writeText("class Extra")
            assertNotNull(service.discardUnchangedCheckpoint(manifest))
            val restored = service.callTool(
                "restore_agent_checkpoint",
                buildJsonObject {
                    put("checkpointId", manifest.checkpointId)
                    put("entryKind", "worker_source")
                },
            )!!
            assertTrue(!restored.isError, restored.text)
            assertEquals("class Splitter", plugin.readText())
            assertTrue(!File(folder, "src/main/kotlin/Extra.kt").exists())

            plugin.writeText("class Splitter {\n    val password = \"hunter2-hunter2\"\n}")
            val refused = assertFailsWith<AgentCheckpointSafetyException> {
                service.createCheckpoint("patch_worker_source_file", arguments, context)
            }
            assertEquals(listOf("worker_source", "src/main/kotlin/Plugin.kt", "assigned_secret"), refused.issue.let { listOf(it.entryKind, it.path, it.credentialCategory) })
            assertEquals(2, refused.issue.lineNumber)
            // With the user's one-time approval the call goes ahead without a worker-source checkpoint.
            val approved = buildJsonObject {
                put("sourceId", folder.name)
                put("checkpointOverride", "skip_worker_source_snapshot")
                put("confirmCheckpointOverride", true)
            }
            assertNull(service.createCheckpoint("patch_worker_source_file", approved, context))
        } finally {
            previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        }
    }
}
