package com.quameren.desktop.ui.screens.projects

import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.AutomationPlanImportPreview
import com.quameren.desktop.automation2.AutomationPlanImportResult
import com.quameren.desktop.automation2.PlanImporter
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
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The plan-import dialog's steps (import, review, continue) over the program's PlanImporter. */
class AutomationPlanImportDialogTest {
    private val parent: File = Files.createTempDirectory("ipek-plan-dialog").toFile()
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

    private val planFile = File(parent, "totals.ipekplan").apply {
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

    @Test
    fun `a plan goes into a new project, is reviewed there as already imported and continued, and bad destinations say why`() = runBlocking<Unit> {
        val plan = mutableStateOf<AutomationPlan?>(importer.readPlanFile(planFile))
        val projectId = mutableStateOf<String?>(null)
        val name = mutableStateOf(" Invoices ")
        val path = mutableStateOf(parent.absolutePath)
        val preview = mutableStateOf<AutomationPlanImportPreview?>(null)
        val selected = mutableStateOf<AutomationPlanImportResult?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        val reviewing = mutableStateOf(true)
        fun importStep() = ImportPlanCoroutine(importer, projectId, plan, name, path, preview, selected, error, busy)
        fun reviewStep() = CreateProjectLambda(importer, plan, projectId, preview, error, reviewing)

        // No destination project: a new one is created with the plan in its document.
        importStep()(this)
        val created = assertNotNull(selected.value)
        assertEquals("Invoices", created.project.name)
        assertFalse(created.reused)
        assertFalse(busy.value)

        // Reviewing that project finds the plan, and importing again continues it.
        projectId.value = created.project.id
        reviewStep()(this)
        assertTrue(assertNotNull(preview.value).alreadyImported)
        assertFalse(reviewing.value)
        busy.value = true
        importStep()(this)
        assertTrue(assertNotNull(selected.value).reused)
        assertNull(error.value)

        // A project that is gone can't be reviewed; a blank name can't be created.
        projectId.value = "gone"
        reviewing.value = true
        reviewStep()(this)
        assertEquals("Could not review this destination. Select another project.", error.value)
        assertFalse(reviewing.value)
        projectId.value = null
        name.value = "  "
        busy.value = true
        importStep()(this)
        assertNotNull(error.value)
        assertNull(preview.value)
        assertFalse(busy.value)
    }
}
