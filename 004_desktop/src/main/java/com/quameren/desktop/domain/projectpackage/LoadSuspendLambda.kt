package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.agentcontrol.ProjectSessionHandle
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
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
import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.data.marketplace.projects.DraftFile
import com.quameren.desktop.data.marketplace.projects.ProjectPackageDataSummary
import com.quameren.desktop.data.marketplace.projects.ProjectPackageFilesSummary
import com.quameren.desktop.data.marketplace.projects.ProjectPackageTableRecord
import com.quameren.desktop.data.marketplace.workflows.ExportFileEntry
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first

/**
 * Builds a project package (`.ipekproj`) from a saved project: its workflows in portable form
 * with credentials left out and their schedules, the workers they use (bundled, or listed by
 * reference when the Marketplace catalog has that version), and the project document.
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
     * name when blank). Marketplace catalog (`run.ipek.*`) workers are always listed by reference;
     * a [handover] (a working copy for another computer) carries every other worker build,
     * otherwise a worker version the catalog has is listed by reference.
     * [onStage] hears each stage as it starts. Nothing is written unless every workflow exports
     * without errors and every worker they use can be bundled or referenced. On request the package
     * also carries the workflows' input files ([includeInputFiles]), a verified copy of the Project
     * DB ([includeData]) and, in a handover, the run history ([includeRunHistory]).
     */
    suspend fun exportProject(
        projectId: String,
        target: File,
        displayName: String = "",
        handover: Boolean = true,
        onStage: (String) -> Unit = {},
        includeInputFiles: Boolean = false,
        includeData: Boolean = false,
        includeRunHistory: Boolean = false,
    ): ExportOutcome {
        analyticsTracker.track(AnalyticsEvent.PROJECT_EXPORT_STARTED)
        val staging = Files.createTempDirectory("ipekproj-export-").toFile()
        val outcome = try {
            writePackage(projectId, target, displayName, handover, onStage, PackedExtras(includeInputFiles, includeData, includeRunHistory, staging))
        } catch (e: ProjectPackageWriteException) {
            ExportOutcome.Failed("write", e.message ?: e.code)
        } catch (e: IllegalStateException) {
            // A run-history path the package cannot hold.
            ExportOutcome.Failed("files", e.message ?: "The project files could not be packed.")
        } catch (e: DatastoreException) {
            ExportOutcome.Failed("data", e.message ?: "The Project DB could not be copied.")
        } finally {
            staging.deleteRecursively()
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

    /**
     * What an export of [projectId] would hold, for the export dialog: each workflow with its input
     * files, blanked credentials and problems, the workers they pin, the Project DB and the run
     * history. Null when the project or its database cannot be opened.
     */
    suspend fun gatherInventory(projectId: String): ExportInventory? {
        val project = projects.findProjectById(projectId) ?: return null
        val session = sessionFactory.findSession(projectId) ?: return null
        var schedules = emptyMap<String, PortableAutomation>()
        val (workflows, plan) = sessionFactory.withSession(session) {
            val stored = session.workflowRepository?.observeWorkflows()?.first().orEmpty()
            schedules = session.schedulesOf(stored)
            stored to planStore.loadPlan()
        }
        loadPinnedVersions(workflows)
        val projectRoot = File(project.folderPath)
        val slugs = mutableSetOf<String>()
        val usersByPlugin = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()
        val reviewRows = mutableListOf<ReviewRow>()
        val inventoryWorkflows = workflows.sortedBy { it.name.lowercase() }.map { workflow ->
            val slug = uniqueSlug(workflow.name.ifBlank { workflow.id }, slugs)
            val result = workflowPackageExporter.exportPackage(
                workflow,
                PackageMode.PROJECT_PACKAGE,
                projectRoot,
                WorkflowExportOptions(
                    clearLocalCredentials = true,
                    packageWorkflowSlug = slug,
                    handover = true,
                    includeInputFiles = true,
                    includeExternalFiles = true,
                ),
            )
            reviewRows += ProjectPackageSanitizer.collectWorkflowValues(result.portable, slug)
            val unpinned = result.portable.workers.filter { it.version == null }
                .map { "the worker ${it.pluginId} has no pinned version." }
            result.portable.workers.forEach { worker ->
                val version = worker.version ?: return@forEach
                usersByPlugin.getOrPut(worker.pluginId) { sortedMapOf() }.getOrPut(version) { mutableSetOf() } += workflow.id
            }
            val (pins, others) = result.samplePlan.partition { it.archivePath.startsWith("files/_pins/") }
            val (inProject, external) = others.partition {
                File(it.sourcePath).canonicalFile.startsWith(projectRoot.canonicalFile)
            }
            InventoryWorkflow(
                id = workflow.id,
                name = workflow.name,
                slug = slug,
                workerCount = result.portable.workers.size,
                hasAutomation = workflow.id in schedules,
                pinnedCount = pins.size,
                inProjectFiles = inProject.map(::inventoryFile),
                externalFiles = external.map(::inventoryFile),
                pinnedFiles = pins.map(::inventoryFile),
                requiredCredentials = result.portable.requiredCredentials.size,
                credentialLooking = result.keptCredentialLookingValues,
                errors = result.errors + unpinned,
                warnings = result.warnings,
                workers = result.portable.workers.groupingBy { it.pluginId }.eachCount().toList(),
            )
        }
        val inventoryWorkers = usersByPlugin.map { (pluginId, usersByVersion) ->
            val installed = pluginPackageManager.getPackage(pluginId)
            val built = installed?.manifest?.versions.orEmpty().map { it.versionNumber }.toSet()
            // A handover carries every build but the catalog's, so a pinned version that is not built here blocks it.
            val catalog = CatalogWorkerPolicy.isCatalogWorker(pluginId)
            val errorsByVersion = usersByVersion.keys.filter { it !in built && !catalog }
                .associateWith { "$pluginId v$it is not installed here." }
            InventoryWorker(
                pluginId = pluginId,
                displayName = installed?.manifest?.displayName.orEmpty().ifBlank { pluginId },
                versions = usersByVersion.keys,
                bundled = installed != null && !catalog,
                packageBytes = installed?.packageFile?.length() ?: 0L,
                usedByWorkflowIds = usersByVersion.values.flatten().toSet(),
                error = errorsByVersion.values.firstOrNull(),
                warning = null,
                usersByVersion = usersByVersion,
                errorsByVersion = errorsByVersion,
            )
        }
        val store = File(projectRoot, "datastore.db")
        val tables = if (dbStore.storeExists(projectRoot)) tableRecords(store) else emptyList()
        val runDirectories = workflows.flatMap { ProjectExporter2.listRunDirectories(projectRoot, it) }
        val historyFiles = runDirectories.flatMap(ProjectExporter2::listRegularFiles)
        return ExportInventory(
            projectId = project.id,
            projectName = project.name,
            workflows = inventoryWorkflows,
            workers = inventoryWorkers,
            dashboards = emptyList(),
            document = plan?.markdown.orEmpty(),
            dataTables = tables,
            dataBytes = if (store.isFile) store.length() else 0L,
            reviewRows = reviewRows,
            notes = emptyList(),
            runningWorkflowIds = activeRunWorkflowIdsForProject(projectId),
            revisions = ExportRevisions(
                workflowUpdatedAt = workflows.associate { it.id to it.updatedAt },
                documentUpdatedAt = plan?.updatedAt,
                documentHash = null,
                dashboardSourceRevision = emptyMap(),
                dashboardSettingsHash = emptyMap(),
            ),
            historyRuns = runDirectories.size,
            historyFiles = historyFiles.size,
            historyBytes = historyFiles.sumOf { it.length() },
        )
    }

    /** A folder counts as one row with the files below it. */
    private fun inventoryFile(entry: ExportFileEntry): InventoryFile {
        val source = File(entry.sourcePath)
        val files = if (entry.isDirectory) ProjectExporter2.listRegularFiles(source) else listOf(source).filter { it.isFile }
        return InventoryFile(entry.archivePath, files.sumOf { it.length() }, files.size)
    }

    private suspend fun writePackage(
        projectId: String,
        target: File,
        displayName: String,
        handover: Boolean,
        onStage: (String) -> Unit,
        extras: PackedExtras,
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
        var schedules = emptyMap<String, PortableAutomation>()
        val (workflows, document) = sessionFactory.withSession(session) {
            val stored = session.workflowRepository?.observeWorkflows()?.first().orEmpty()
            schedules = session.schedulesOf(stored)
            stored to planStore.loadPlan()?.markdown?.takeIf { it.isNotBlank() }
        }

        onStage("Packing workflows…")
        loadPinnedVersions(workflows)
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
                WorkflowExportOptions(
                    clearLocalCredentials = true,
                    packageWorkflowSlug = slug,
                    handover = handover,
                    includeInputFiles = extras.inputFiles,
                    includeExternalFiles = extras.inputFiles,
                ),
            )
            extras.collectInputFiles(result.samplePlan)
            extras.slugs[workflow.id] = slug
            if (!result.hasNoErrors) {
                return ExportOutcome.Failed("workflows", "${workflow.name}: ${result.errors.joinToString("; ")}")
            }
            val automation = schedules[workflow.id]
            draftWorkflows += DraftWorkflow(slug = slug, workflow = result.portable, automationJson = automation?.let(PortableAutomation::encode))
            workflowRecords += ProjectPackageWorkflowRecord(
                slug = slug,
                id = workflow.id,
                name = workflow.name,
                workerCount = result.portable.workers.size,
                automation = automation != null,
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
                // A catalog worker installs from the catalog only, so it is always listed by
                // reference; outside a handover so is any version the catalog has. Any other is carried along.
                if (CatalogWorkerPolicy.isCatalogWorker(pluginId) || !handover && marketplaceClient.isWorkerAvailable(pluginId, version) == true) {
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

        val history = if (extras.runHistory && handover) {
            onStage("Packing run history…")
            // Each run manifest's workflow snapshot is blanked like the workflow, with the versions it pins loaded.
            loadPinnedVersions(ProjectExporter2.collectWorkflowSnapshots(projectRoot, workflows))
            ProjectExporter2.collectExportEntries(projectRoot, workflows, extras.slugs, extras.staging) {
                workflowPackageExporter.withHistoricalConfigs(it, WorkflowExportOptions(clearLocalCredentials = true))
            }
        } else {
            emptyList()
        }
        // The Project DB goes in as a verified backup copy, never as the live file.
        val dataSnapshot = if (extras.data && dbStore.storeExists(projectRoot)) {
            onStage("Copying the Project DB…")
            val store = File(projectRoot, "datastore.db")
            File(extras.staging, "datastore.db").also { dbStore.replaceStore(store, it, "project_export") } to tableRecords(store)
        } else {
            null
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
                files = ProjectPackageFilesSummary(extras.files.size, extras.files.sumOf { it.source.length() }),
                data = dataSnapshot?.let { (file, tables) -> ProjectPackageDataSummary(true, file.length(), tables) }
                    ?: ProjectPackageDataSummary(),
                history = ProjectPackageFilesSummary(history.size, history.sumOf { it.source.length() }),
            ),
            requiredCredentials = credentials,
            handover = handover,
            // The import relocates the run history's paths from this folder to its own.
            sourceProjectRoot = projectRoot.canonicalPath.takeIf { history.isNotEmpty() },
        )
        val written = projectsRepository.write(
            ProjectPackageDraft(
                manifest = manifest,
                readme = null,
                document = document,
                workflows = draftWorkflows,
                workers = draftWorkers,
                dashboards = emptyList(),
                files = extras.files + history,
                dataSnapshot = dataSnapshot?.first,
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

    /**
     * Installed versions load on demand: the versions [workflows] pin are loaded here, so their
     * parameters are known when the credentials are left out. A version that fails to load stays
     * unknown and the workflow's export names it.
     */
    private suspend fun loadPinnedVersions(workflows: List<Workflow>) {
        workflows.flatMap { it.workers }
            .mapNotNull { worker -> worker.workerVersion?.let { worker.workerPluginId to it } }
            .distinct()
            .forEach { (pluginId, version) -> pluginManager.loadPackageVersion(pluginId, version) }
    }

    /** The schedules (deleted ones left out) of [workflows] that have one, by workflow id. */
    private fun ProjectSessionHandle.schedulesOf(workflows: List<Workflow>): Map<String, PortableAutomation> {
        val store = databaseLease?.let { AutomationScheduleStore(it) } ?: return emptyMap()
        return workflows.mapNotNull { workflow ->
            store.findScheduleByWorkflow(workflow.id)?.let {
                workflow.id to PortableAutomation(name = it.name, definition = it.definition, unattendedFanOutPolicyJson = it.unattendedFanOutPolicyJson)
            }
        }.toMap()
    }

    /** The Project DB [store]'s tables with their row counts and columns. */
    private suspend fun tableRecords(store: File): List<ProjectPackageTableRecord> =
        dbStore.listEntries(store, includeInternal = false).map {
            val columns = dbStore.tableSchema(store, it.name).columns.map { column -> column.name }
            ProjectPackageTableRecord(it.name, it.owner.orEmpty(), dbStore.countRows(store, it.name), columns)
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

/**
 * What an export carries besides workflows, workers and the document: the workflows' input files
 * (`files/…`), run history (`history/<workflow slug>/run_N/…`, handovers only) and a copy of the
 * Project DB, with the folder the export stages copies in.
 */
private class PackedExtras(
    val inputFiles: Boolean,
    val data: Boolean,
    val runHistory: Boolean,
    val staging: File,
) {
    val files = mutableListOf<DraftFile>()
    val slugs = linkedMapOf<String, String>()

    /** A folder entry stands for every regular file below it; a path already taken keeps its first source. */
    fun collectInputFiles(plan: List<ExportFileEntry>) {
        if (!inputFiles) return
        val taken = files.mapTo(mutableSetOf()) { it.packagePath }
        for (entry in plan) {
            val source = File(entry.sourcePath)
            val sources = if (entry.isDirectory) ProjectExporter2.listRegularFiles(source) else listOf(source).filter { it.isFile }
            for (file in sources) {
                val path = if (entry.isDirectory) {
                    entry.archivePath.trimEnd('/') + "/" + file.relativeTo(source).invariantSeparatorsPath
                } else {
                    entry.archivePath
                }
                if (taken.add(path)) files += DraftFile(path, file)
            }
        }
    }
}
