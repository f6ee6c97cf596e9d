package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.AgentControlChannel
import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.agentcontrol.ProjectSessionContext
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.agentcontrol.ProjectSessionHandle
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationPolicy
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class IpekMcpAutomationServiceTest {
    private val dir: File = Files.createTempDirectory("ipek-mcp-automation").toFile()
    private var now = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()
    private val databases = ProjectDatabaseManager()
    private val device = AppWindowManager(File(dir, "automation.db"))
    private val scheduler = AutomationScheduler(AutomationPolicy(device) { now }, clock = { now })
    private val lease: ProjectDatabaseLease = databases.acquire("p1", File(dir, "project").apply { mkdirs() })
    private val session = ProjectSessionHandle(
        project = Project(id = "p1", name = "Project", folderPath = lease.projectRoot.absolutePath),
        workflowRepository = lease.workflowRepository,
        workerTemplateRepository = null,
        workflowTemplateRepository = null,
        databaseLease = lease,
    )
    private var wakes = 0
    private val service = IpekMcpAutomationService(scheduler, device.store()) { wakes++ }
    private val agent = IpekActorContext(AgentControlChannel.EXTERNAL_MCP, clientName = "test-client")
    private val daily = WorkflowScheduleDefinition("UTC", ScheduleRulesDocument(rules = listOf(DailyScheduleRule("daily", "07:15"))))

    init {
        runBlocking {
            lease.workflowRepository.saveWorkflow(
                Workflow(
                    id = "wf-report",
                    name = "Report",
                    workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out"))),
                ),
            )
        }
    }

    @AfterTest
    fun close() {
        lease.close()
        databases.closeAll()
        device.close()
        dir.deleteRecursively()
    }

    private suspend fun call(tool: String, build: JsonObjectBuilder.() -> Unit) =
        withContext(ProjectSessionContext(session)) {
            requireNotNull(service.callTool(tool, buildJsonObject(build), agent))
        }

    private fun JsonObjectBuilder.scheduleArgs() {
        put("projectId", "p1")
        put("workflowId", "wf-report")
        put("definition", AutomationJsonSerializers.json().encodeToJsonElement(WorkflowScheduleDefinition.serializer(), daily))
    }

    @Test
    fun `a previewed schedule is upserted as ACTIVE with the preview's acknowledgement and registered on this device`() = runBlocking {
        val preview = call("preview_workflow_schedule") {
            scheduleArgs()
            put("targetState", "ACTIVE")
        }
        assertFalse(preview.isError, preview.text)
        val previewBody = preview.structuredContent.jsonObject
        val firstRun = Instant.parse("2026-06-02T07:15:00Z").toEpochMilli()
        val occurrences = previewBody.getValue("nextOccurrences").jsonArray
        assertEquals(5, occurrences.size)
        assertEquals(firstRun, occurrences.first().jsonObject.getValue("plannedAt").jsonPrimitive.long)

        now += 5_000
        val upsert = call("upsert_workflow_schedule") {
            scheduleArgs()
            put("scheduleName", "Daily report")
            put("targetState", "ACTIVE")
            put("expectedScheduleRevision", 0)
            put("operationId", "op-1")
            put("confirmPreview", true)
            put("previewDigest", previewBody.getValue("previewDigest").jsonPrimitive.content)
            put("previewBasisAt", previewBody.getValue("previewBasisAt").jsonPrimitive.long)
            put("expectedWorkflowRevision", previewBody.getValue("workflowRevision").jsonPrimitive.content)
        }
        assertFalse(upsert.isError, upsert.text)
        val saved = upsert.structuredContent.jsonObject
        assertEquals("ACTIVE", saved.getValue("controlState").jsonPrimitive.content)
        val operational = saved.getValue("operationalState").jsonObject
        assertTrue(operational.getValue("registeredOnThisDevice").jsonPrimitive.boolean)
        assertEquals(firstRun, operational.getValue("nextPlannedAt").jsonPrimitive.long)

        val listed = call("list_automations") {}.structuredContent.jsonObject.getValue("automations").jsonArray
        assertEquals(listOf("ACTIVE"), listed.map { it.jsonObject.getValue("effectiveState").jsonPrimitive.content })
    }

    @Test
    fun `the project open in the app manages its automation through the session the factory gives it`() = runBlocking {
        val projects = ProjectRepositoryImpl(SettingsPreferenceStore(PropertiesSettings(Properties())), databases, { AutoCloseable {} }, {})
        projects.registerProject(session.project).getOrThrow()
        val open = RepositoryRegistry().apply { updateRepositories(lease.workflowRepository, projectId = "p1") }
        val sessions = ProjectSessionFactory(projects, open, databases)

        val answer = sessions.withSession(sessions.findSession("p1")) {
            service.callTool("get_workflow_automation", buildJsonObject { put("projectId", "p1"); put("workflowId", "wf-report") }, agent)
        }

        assertFalse(requireNotNull(answer).isError, answer.text)
        assertFalse(answer.structuredContent.jsonObject.getValue("exists").jsonPrimitive.boolean)
    }

    @Test
    fun `mutations are refused without an acknowledgement, for another project and for PAUSED, and pausing the device wakes the runtime`() = runBlocking {
        val unacknowledged = call("upsert_workflow_schedule") {
            scheduleArgs()
            put("scheduleName", "Daily report")
            put("targetState", "ACTIVE")
            put("expectedScheduleRevision", 0)
            put("operationId", "op-1")
        }
        assertTrue(unacknowledged.isError)
        val error = unacknowledged.structuredContent.jsonObject
        assertEquals("automation_preview_ack_required", error.getValue("errorCode").jsonPrimitive.content)
        // The recovery details carry the revision a create expects and a fresh preview to retry with.
        assertEquals(0L, error.getValue("currentScheduleRevision").jsonPrimitive.long)
        assertTrue("previewDigest" in error.getValue("freshPreview").jsonObject)

        val otherProject = call("get_workflow_automation") {
            put("projectId", "p2")
            put("workflowId", "wf-report")
        }
        assertEquals("project_session_mismatch", otherProject.structuredContent.jsonObject.getValue("errorCode").jsonPrimitive.content)

        val paused = call("upsert_workflow_schedule") {
            scheduleArgs()
            put("scheduleName", "Daily report")
            put("targetState", "PAUSED")
            put("expectedScheduleRevision", 0)
            put("operationId", "op-2")
        }
        assertEquals("invalid_state", paused.structuredContent.jsonObject.getValue("errorCode").jsonPrimitive.content)

        val pause = call("set_device_automation_pause") { put("paused", true) }
        assertFalse(pause.isError, pause.text)
        assertTrue(device.store().isPaused())
        assertEquals(1, wakes)
    }
}
