package com.quameren.desktop.automation2

import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.handoff.PlanValidator
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PlanImporterTest {
    private val parent: File = Files.createTempDirectory("ipek-plan-import").toFile()
    private val manager = ProjectDatabaseManager()
    private val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
    private val projects = ProjectRepositoryImpl(
        preferences = settings,
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val registry = RepositoryRegistry()
    private val planStore = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, manager), NoopAnalytics, projects)
    private val importer = PlanImporter(
        projects,
        ProjectSessionFactory(projects, registry, manager),
        planStore,
        AgentCheckpointService(
            projectRepository = projects,
            repositoryRegistry = registry,
            projectPlanStore = planStore,
            workerTypeRegistry = WorkerTypeRegistry(),
            workerPluginSourceManager = WorkerPluginSourceManager(),
            settingsRepository = settings,
            mutationSignal = McpWorkflowMutationSignal(),
        ),
    )

    private val planFile = File(parent, "invoices.ipekplan.json").apply {
        val requirements = Json.parseToJsonElement(
            """{"title":"Invoice totals","outcome":"A daily total of open invoices","inputs":[{"name":"Invoices","source":"Mail","description":"PDF attachments"}],
               "steps":[{"id":"fetch","title":"Fetch","description":"Get invoices","dependsOn":[]}],"data":[],
               "credentials":[],"pilot":{"maxItems":5,"checks":["Totals match by hand"]},"questions":["Which currency?"]}""",
        ).jsonObject
        writeText(
            buildJsonObject {
                put("format", "ipekplan")
                put("version", 1)
                put("plan", requirements)
                put("sha256", PlanValidator.digest(requirements))
            }.toString(),
        )
    }

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        parent.deleteRecursively()
    }

    private suspend fun document(projectId: String): String {
        projects.openProject(projectId)
        return planStore.loadPlan()?.markdown.orEmpty()
    }

    @Test
    fun `an imported plan lands once in the Project document with its marker, and a new project can be created from it`() = runBlocking<Unit> {
        val alpha = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
        val plan = importer.readPlanFile(planFile)

        val preview = importer.previewPlan(plan, alpha.id)
        assertFalse(preview.alreadyImported)
        assertFalse(importer.applyPlan(preview).reused)
        val markdown = document(alpha.id)
        assertTrue(markdown.startsWith("# Automation project"), markdown)
        assertTrue(markdown.contains("<!-- ipek-plan:${plan.sha256} -->"))
        assertTrue(markdown.contains("Review the questions in the imported requirements below"))

        // A second import of the same plan finds its marker and writes nothing.
        val again = importer.previewPlan(plan, alpha.id)
        assertTrue(again.alreadyImported)
        assertTrue(importer.applyPlan(again).reused)
        assertEquals(markdown, document(alpha.id))

        val created = importer.createProject(plan, " Beta ", parent.absolutePath)
        assertEquals("Beta", created.project.name)
        assertTrue(document(created.project.id).contains("<!-- ipek-plan:${plan.sha256} -->"))
    }

    @Test
    fun `a document changed after the preview, a file that is not UTF-8 and a tampered plan are refused`() = runBlocking<Unit> {
        val alpha = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
        val plan = importer.readPlanFile(planFile)
        val preview = importer.previewPlan(plan, alpha.id)
        projects.openProject(alpha.id)
        planStore.withLock { savePlan("# Notes written meanwhile") }
        assertFailsWith<IllegalArgumentException> { importer.applyPlan(preview) }
        assertEquals("# Notes written meanwhile", document(alpha.id))

        val binary = File(parent, "bad.json").apply { writeBytes(byteArrayOf(0xC3.toByte(), 0x28)) }
        assertFailsWith<IllegalArgumentException> { importer.readPlanFile(binary) }
        val tampered = preview.copy(plan = plan.copy(sha256 = "0".repeat(64)))
        assertFailsWith<IllegalArgumentException> { importer.applyPlan(tampered) }
    }
}
