package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.projects.DraftWorker
import com.quameren.desktop.data.marketplace.projects.DraftWorkflow
import com.quameren.desktop.data.marketplace.projects.ProjectPackageContents
import com.quameren.desktop.data.marketplace.projects.ProjectPackageCredential
import com.quameren.desktop.data.marketplace.projects.ProjectPackageDraft
import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.data.marketplace.projects.ProjectPackageWorkerRecord
import com.quameren.desktop.data.marketplace.projects.ProjectPackageWorkflowRecord
import com.quameren.desktop.data.marketplace.projects.ProjectPackageWriteException
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.PackageMode
import com.quameren.desktop.data.marketplace.workflows.WorkflowExportOptions
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Builds a project package (`.ipekproj`) from a saved project: its workflows in portable form
 * with credentials left out, the workers they use (bundled, or listed by reference when the
 * Marketplace catalog has that version), and the project document.
 */
class PackageExporter(
    private val projects: ProjectRepository,
    private val sessionFactory: ProjectSessionFactory,
    private val databaseManager: ProjectDatabaseManager,
    private val pluginPackageManager: WorkerPluginPackageManager,
    private val pluginManager: WorkerPluginManager,
    private val dbStore: ProjectDbStore,
    private val planStore: ProjectPlanStore,
    private val workflowPackageExporter: WorkflowPackageExporter,
    private val projectsRepository: ProjectsRepository,
    private val userPreferencesStore: SettingsRepository,
    private val analyticsTracker: AnalyticsTracker,
    /** Workflow ids of the project's runs that have not finished yet. */
    private val activeRunWorkflowIdsForProject: (String) -> Set<String>,
    private val marketplaceClient: ChecklistReport,
) {
    /** Loads the plan through the store. */
    suspend fun loadPlan(): DocumentSnapshot? {
        // Each call goes to the store; nothing is cached here.
        return planStore.loadPlan()
    }

    /**
     * Writes the project [projectId] to [target]. [displayName] names the package (the project's
     * name when blank). A [handover] (a working copy for another computer) carries every worker
     * build; otherwise a worker version the Marketplace catalog has is listed by reference.
     * [onStage] hears each stage as it starts. Nothing is written unless every workflow exports
     * without errors and every worker they use can be bundled or referenced.
     */
    suspend fun exportProject(
        projectId: String,
        target: File,
        displayName: String = "",
        handover: Boolean = true,
        onStage: (String) -> Unit = {},
    ): ExportOutcome {
        analyticsTracker.track(AnalyticsEvent.PROJECT_EXPORT_STARTED)
        val outcome = try {
            writePackage(projectId, target, displayName, handover, onStage)
        } catch (e: ProjectPackageWriteException) {
            ExportOutcome.Failed("write", e.message ?: e.code)
        }
        when (outcome) {
            is ExportOutcome.Written -> analyticsTracker.track(AnalyticsEvent.PROJECT_EXPORT_COMPLETED)
            is ExportOutcome.Failed -> analyticsTracker.track(
                AnalyticsEvent.PROJECT_EXPORT_FAILED,
                mapOf(AnalyticsKey.FAILED_STAGE to outcome.stage),
            )
        }
        return outcome
    }

    private suspend fun writePackage(
        projectId: String,
        target: File,
        displayName: String,
        handover: Boolean,
        onStage: (String) -> Unit,
    ): ExportOutcome {
        onStage("Reading the project…")
        val project = projects.findProjectById(projectId)
            ?: return ExportOutcome.Failed("gather", "The project no longer exists.")
        // A workflow that is running may change while it is packed.
        val running = activeRunWorkflowIdsForProject(projectId)
        if (running.isNotEmpty()) {
            return ExportOutcome.Failed("gather", "Stop the running workflows before exporting the project.")
        }
        val session = sessionFactory.findSession(projectId)
            ?: return ExportOutcome.Failed("gather", "Ipek could not open the project's database.")
        val (workflows, document) = sessionFactory.withSession(session) {
            val stored = session.workflowRepository?.observeWorkflows()?.first().orEmpty()
            stored to planStore.loadPlan()?.markdown?.takeIf { it.isNotBlank() }
        }

        onStage("Packing workflows…")
        val projectRoot = File(project.folderPath)
        val slugs = mutableSetOf<String>()
        val draftWorkflows = mutableListOf<DraftWorkflow>()
        val workflowRecords = mutableListOf<ProjectPackageWorkflowRecord>()
        val credentials = mutableListOf<ProjectPackageCredential>()
        val usedVersions = linkedMapOf<String, MutableSet<Int>>()
        for (workflow in workflows.sortedBy { it.name.lowercase() }) {
            val slug = uniqueSlug(workflow.name.ifBlank { workflow.id }, slugs)
            val result = workflowPackageExporter.exportPackage(
                workflow,
                PackageMode.PROJECT_PACKAGE,
                projectRoot,
                WorkflowExportOptions(clearLocalCredentials = true, packageWorkflowSlug = slug, handover = handover),
            )
            if (!result.hasNoErrors) {
                return ExportOutcome.Failed("workflows", "${workflow.name}: ${result.errors.joinToString("; ")}")
            }
            draftWorkflows += DraftWorkflow(slug = slug, workflow = result.portable, automationJson = null)
            workflowRecords += ProjectPackageWorkflowRecord(
                slug = slug,
                id = workflow.id,
                name = workflow.name,
                workerCount = result.portable.workers.size,
            )
            result.portable.requiredCredentials.forEach { credential ->
                credentials += ProjectPackageCredential(
                    workflowSlug = slug,
                    worker = credential.worker,
                    paramPath = credential.paramPath,
                    label = credential.label,
                    description = credential.description,
                    required = credential.required,
                )
            }
            result.portable.workers.forEach { worker ->
                val version = worker.version ?: return ExportOutcome.Failed(
                    "workers",
                    "${workflow.name}: the worker ${worker.pluginId} has no pinned version.",
                )
                usedVersions.getOrPut(worker.pluginId) { sortedSetOf() } += version
            }
        }

        onStage("Packing workers…")
        val draftWorkers = mutableListOf<DraftWorker>()
        val workerRecords = mutableListOf<ProjectPackageWorkerRecord>()
        for ((pluginId, versions) in usedVersions) {
            val installed = pluginPackageManager.getPackage(pluginId)
            val builtVersions = installed?.manifest?.versions.orEmpty().associateBy { it.versionNumber }
            val bundle = mutableSetOf<Int>()
            for (version in versions) {
                // Outside a handover a version the catalog has is listed by reference; any other
                // is carried along.
                if (!handover && marketplaceClient.isWorkerAvailable(pluginId, version) == true) {
                    workerRecords += ProjectPackageWorkerRecord(
                        pluginId = pluginId,
                        version = version,
                        displayName = installed?.manifest?.displayName.orEmpty(),
                        source = ProjectPackageWorkerRecord.SOURCE_CATALOG,
                    )
                } else if (installed != null && version in builtVersions) {
                    bundle += version
                    workerRecords += ProjectPackageWorkerRecord(
                        pluginId = pluginId,
                        version = version,
                        schemaHash = builtVersions[version]?.schemaHash,
                        displayName = installed.manifest.displayName,
                        source = ProjectPackageWorkerRecord.SOURCE_BUNDLED,
                    )
                } else {
                    return ExportOutcome.Failed(
                        "workers",
                        "$pluginId v$version is neither installed here nor available from the Marketplace.",
                    )
                }
            }
            if (bundle.isNotEmpty()) {
                draftWorkers += DraftWorker(pluginId = pluginId, sourcePackage = installed!!.packageFile, keepVersions = bundle)
            }
        }

        onStage("Writing the package…")
        val manifest = ProjectPackageManifest(
            displayName = displayName.ifBlank { project.name },
            exportedWith = ReleaseConfig.version,
            createdAt = System.currentTimeMillis(),
            contents = ProjectPackageContents(
                document = document != null,
                workflows = workflowRecords,
                workers = workerRecords,
            ),
            requiredCredentials = credentials,
            handover = handover,
        )
        val written = projectsRepository.write(
            ProjectPackageDraft(
                manifest = manifest,
                readme = null,
                document = document,
                workflows = draftWorkflows,
                workers = draftWorkers,
                dashboards = emptyList(),
                files = emptyList(),
                dataSnapshot = null,
            ),
            target,
        )
        return ExportOutcome.Written(
            file = written.file,
            bytes = written.bytes,
            sha256 = written.sha256,
            manifest = written.manifest,
        )
    }

    /** Lowercase letters, digits and dashes, numbered when the name repeats. */
    private fun uniqueSlug(name: String, taken: MutableSet<String>): String {
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "workflow" }.take(60)
        var slug = base
        var number = 2
        while (!taken.add(slug)) slug = "$base-${number++}"
        return slug
    }
}
