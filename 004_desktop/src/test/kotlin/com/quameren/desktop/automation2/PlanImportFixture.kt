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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The program's PlanImporter over a temporary folder, and a signed plan file in it, for the plan import tests. */
class PlanImportFixture(prefix: String, planFileName: String) : AutoCloseable {
    val parent: File = Files.createTempDirectory(prefix).toFile()
    private val manager = ProjectDatabaseManager()
    private val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
    val projects = ProjectRepositoryImpl(
        preferences = settings,
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val registry = RepositoryRegistry()
    val planStore = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, manager), NoopAnalytics, projects)
    val importer = PlanImporter(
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

    val planFile = File(parent, planFileName).apply {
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

    override fun close() {
        manager.closeAll()
        parent.deleteRecursively()
    }
}
