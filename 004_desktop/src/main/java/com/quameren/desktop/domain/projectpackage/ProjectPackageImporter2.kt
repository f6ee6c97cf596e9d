package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.dashboard.DashboardImporter
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.projects.OpenedProjectPackage
import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReadException
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.marketplace.WorkflowDependencyOutcome
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationRequest
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.ImportedVersionOutcome
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.dashboard.DashboardCatalogStore
import com.quameren.desktop.data.marketplace.CatalogEntryResolver
import com.quameren.desktop.data.marketplace.CatalogState
import com.quameren.desktop.data.marketplace.projects.InspectionDetails
import com.quameren.desktop.datastore.ProjectDbSchema
import com.quameren.desktop.datastore.SqliteConnections
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Applies a project package (`.ipekproj`) to a new project: the bundled workers are merged into
 * the worker library and the referenced ones installed from the catalog, the workflows are
 * materialized from their portable form and saved with their schedules (switched off), the project
 * document is written, and a checklist lists the credentials the package left blank.
 */
class ProjectPackageImporter(
    private val projects: ProjectRepository,
    private val sessionFactory: ProjectSessionFactory,
    private val projectsRepository: ProjectsRepository,
    private val pluginPackageManager: WorkerPluginPackageManager,
    private val pluginManager: WorkerPluginManager,
    private val dependencyInstaller: WorkflowDependencyInstaller,
    /** Where a referenced worker version's file is found in the catalog. */
    private val projectPackageClient: ImportConfig,
    private val workflowImporter: WorkflowImporter,
    private val dbStore: ProjectDbStore,
    private val planStore: ProjectPlanStore,
    private val binaryDownloader: CatalogCache,
    /** Validation messages for an imported workflow against the package file it came from. */
    private val validateWorkflows: (Workflow, File) -> List<String>,
    private val analyticsTracker: AnalyticsTracker,
    private val checkpointService: AgentCheckpointService?,
    private val notifyWorkflowsChanged: (List<String>) -> Unit,
    private val dashboardImporter: DashboardImporter = DashboardImporter(dbStore, null, analyticsTracker),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Imports [request]'s package as a new project named [ProjectImportRequest.projectName] in
     * [ProjectImportRequest.parentFolder]. The package must still be the file the caller
     * previewed ([ProjectImportRequest.expectedPackageSha256]).
     */
    suspend fun importPackage(
        request: ProjectImportRequest,
        onProgress: (ProjectImportProgress) -> Unit = {},
        onStatus: (String) -> Unit = {},
    ): ProjectPackageOutcome {
        analyticsTracker.track(AnalyticsEvent.PROJECT_IMPORT_STARTED)
        onStatus("Opening the package…")
        val opened = try {
            projectsRepository.open(request.file, request.expectedPackageSha256, ReleaseConfig.version)
        } catch (e: ProjectPackageReadException) {
            return failed(ProjectPackageOutcome.Failed("read", e.code, e.message ?: e.code))
        }
        return opened.use { pkg -> importOpened(pkg, request, onProgress, onStatus) }
            .also { outcome ->
                if (outcome is ProjectPackageOutcome.Imported) {
                    analyticsTracker.track(AnalyticsEvent.PROJECT_IMPORT_COMPLETED)
                } else if (outcome is ProjectPackageOutcome.Failed) {
                    failed(outcome)
                }
            }
    }

    /**
     * Where the inspected package comes from: a file, or the Marketplace template it names when
     * the catalog lists that template with this very package. A package that names a template the
     * catalog does not vouch for is refused.
     */
    suspend fun readSource(details: InspectionDetails): Result<ProjectSource> = runCatching {
        val manifest = details.manifest
        val templateId = manifest.projectTemplateId
        if (!details.inspected.needsCatalogVerification || templateId == null) return@runCatching ProjectSource.FileSource
        val index = when (val state = binaryDownloader.load()) {
            is CatalogState.Live -> state.index
            is CatalogState.Cached -> state.index
            else -> error("The Marketplace catalog is not available to confirm this template.")
        }
        val entry = index.projects.firstOrNull { it.projectTemplateId == templateId }
            ?: error("This file names a Marketplace template the catalog does not list.")
        val version = CatalogEntryResolver.resolveProjectVersion(entry, details.expectedPackageSha256)
            ?: error("This file is not a version of the Marketplace template it names.")
        ProjectSource.Catalog(templateId, version.version)
    }

    /**
     * What merging the inspected package into [projectId] would do: workflow names and dashboard
     * ids already taken there (they are added under new ones), the dashboard slots left, and each
     * package table's rows, appendable when the project has no such table or the same worker owns it.
     */
    suspend fun previewMerge(details: InspectionDetails, projectId: String): MergePreview {
        val project = projects.findProjectById(projectId) ?: error("The project no longer exists.")
        val session = sessionFactory.findSession(projectId) ?: error("Ipek could not open the project's database.")
        val names = sessionFactory.withSession(session) {
            session.workflowRepository?.observeWorkflows()?.first().orEmpty().mapTo(mutableSetOf()) { it.name.lowercase() }
        }
        val root = File(project.folderPath)
        val store = File(root, "datastore.db")
        val tables = if (dbStore.storeExists(root)) dbStore.listEntries(store, includeInternal = false).associateBy { it.name } else emptyMap()
        val dashboards = DashboardCatalogStore(root).listDashboards()
        val contents = details.manifest.contents
        return MergePreview(
            tables = contents.data.tables.map { table ->
                val here = tables[table.name]
                val sameOwner = here != null && here.owner.orEmpty() == table.owner
                MergeTable(
                    id = table.name,
                    rowCount = table.rows,
                    append = here == null || sameOwner,
                    tableClaimedHere = sameOwner,
                    tableClaimedElsewhere = here != null && !sameOwner,
                )
            },
            workflowNameClashes = contents.workflows.map { it.name }.filter { it.lowercase() in names },
            dashboardIdClashes = contents.dashboards.map { it.id }.filter { id -> dashboards.any { it.id == id } },
            dashboardSlotsLeft = (DashboardCatalogStore.MAX_DASHBOARDS - dashboards.size).coerceAtLeast(0),
        )
    }

    /**
     * Adds the package to the existing project [ProjectMergeImportRequest.projectId]: nothing there
     * is replaced; clashing workflows and dashboards get new names or ids, files the project has
     * land under imports/, the document is appended and the rows of the chosen tables are added.
     */
    suspend fun mergeImport(
        request: ProjectMergeImportRequest,
        onProgress: (ProjectImportProgress) -> Unit = {},
        onStatus: (String) -> Unit = {},
    ): ProjectPackageOutcome {
        analyticsTracker.track(AnalyticsEvent.PROJECT_IMPORT_STARTED)
        val project = projects.findProjectById(request.projectId)
            ?: return failed(ProjectPackageOutcome.Failed("read", "project_missing", "The project no longer exists."))
        onStatus("Opening the package…")
        val opened = try {
            projectsRepository.open(request.file, request.expectedPackageSha256, ReleaseConfig.version)
        } catch (e: ProjectPackageReadException) {
            return failed(ProjectPackageOutcome.Failed("read", e.code, e.message ?: e.code))
        }
        val asImport = ProjectImportRequest(request.file, request.expectedPackageSha256, project.name, File(project.folderPath).parent.orEmpty(), request.activateDashboards)
        return opened.use { pkg -> importOpened(pkg, asImport, onProgress, onStatus, into = project, appendTables = request.appendTables) }
            .also { outcome ->
                if (outcome is ProjectPackageOutcome.Imported) {
                    analyticsTracker.track(AnalyticsEvent.PROJECT_IMPORT_COMPLETED)
                } else if (outcome is ProjectPackageOutcome.Failed) {
                    failed(outcome)
                }
            }
    }

    /**
     * Adds the rows of [tables] from the package's Project DB to the project's, one write; a row
     * whose key the project already has stays as it is. Only the columns both tables have are copied.
     */
    private suspend fun appendRows(pkg: OpenedProjectPackage, root: File, tables: Set<String>) {
        val copy = Files.createTempFile("ipekproj-data-", ".db").toFile()
        try {
            copy.delete()
            pkg.extractEntry(ProjectPackageManifest.DATA_PATH, copy)
            val db = dbStore.databaseFor(root) ?: error("The project's Project DB could not be opened.")
            SqliteConnections.openQueryOnly(copy).use { source ->
                db.executeWrite { target ->
                    target.autoCommit = false
                    try {
                        for (table in tables) {
                            val columns = columnsOf(source, table).intersect(columnsOf(target, table).toSet()).toList()
                            if (columns.isEmpty()) continue
                            val names = columns.joinToString(", ") { quoteIdentifier(it) }
                            target.prepareStatement(
                                "INSERT OR IGNORE INTO ${quoteIdentifier(table)} ($names) VALUES (${columns.joinToString(", ") { "?" }})",
                            ).use { insert ->
                                source.createStatement().use { read ->
                                    read.executeQuery("SELECT $names FROM ${quoteIdentifier(table)}").use { rows ->
                                        while (rows.next()) {
                                            columns.indices.forEach { insert.setObject(it + 1, rows.getObject(it + 1)) }
                                            insert.executeUpdate()
                                        }
                                    }
                                }
                            }
                        }
                        // Readers that cache by data revision see the added rows.
                        ProjectDbSchema.incrementMetaCounter(target, "data_revision")
                        target.commit()
                    } catch (e: Exception) {
                        target.rollback()
                        throw e
                    } finally {
                        target.autoCommit = true
                    }
                }
            }
        } finally {
            copy.delete()
        }
    }

    private fun columnsOf(connection: java.sql.Connection, table: String): List<String> =
        connection.prepareStatement("SELECT name FROM pragma_table_info(?)").use { statement ->
            statement.setString(1, table)
            statement.executeQuery().use { rows -> generateSequence { if (rows.next()) rows.getString(1) else null }.toList() }
        }

    private fun quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

    /** [base] when free, else "base (2)", "base (3)"…, compared without case; the result is taken. */
    private fun uniqueName(base: String, taken: MutableSet<String>, separator: String = " "): String {
        fun numbered(n: Int) = if (separator == " ") "$base ($n)" else "$base$separator$n"
        var candidate = base
        var number = 2
        while (candidate.lowercase() in taken) candidate = numbered(number++)
        taken += candidate.lowercase()
        return candidate
    }

    private fun failed(outcome: ProjectPackageOutcome.Failed): ProjectPackageOutcome.Failed {
        analyticsTracker.track(AnalyticsEvent.PROJECT_IMPORT_FAILED, mapOf(AnalyticsKey.FAILED_STAGE to outcome.stage))
        return outcome
    }

    private suspend fun importOpened(
        pkg: OpenedProjectPackage,
        request: ProjectImportRequest,
        onProgress: (ProjectImportProgress) -> Unit,
        onStatus: (String) -> Unit,
        into: Project? = null,
        appendTables: Set<String> = emptySet(),
    ): ProjectPackageOutcome {
        val manifest = pkg.manifest
        onStatus(if (into == null) "Creating the project…" else "Opening ${into.name}…")
        val project = into ?: projects.createProject(request.projectName, request.parentFolder)
            .getOrElse { error ->
                return ProjectPackageOutcome.Failed("create", "project_create_failed", error.message ?: "The project could not be created.")
            }
        val done = mutableListOf<String>()
        fun keep(stage: String, code: String, reason: String) =
            ProjectPackageOutcome.Failed(stage, code, reason, projectKept = project, partial = done.toList())

        // Workers first: the workflows are pinned to the versions they bring.
        onStatus("Installing workers…")
        val workers = manifest.contents.workers
        val checklistWorkers = mutableListOf<ChecklistWorker>()
        val localVersions = mutableMapOf<Pair<String, Int>, Int>()
        val work = Files.createTempDirectory("ipekproj-import-").toFile()
        try {
            workers.forEachIndexed { index, record ->
                onProgress(ProjectImportProgress("Installing workers", index, workers.size, "worker"))
                val outcome = if (record.isBundled) {
                    val bundled = File(work, "${UUID.randomUUID()}.ipek")
                    pkg.extractEntry(ProjectPackageManifest.workerFilePath(record.pluginId), bundled)
                    val merge = pluginPackageManager.mergeImportedVersions(bundled, record.pluginId, setOf(record.version))
                    merge.refused?.let { return keep("workers", "worker_refused", "${record.pluginId}: ${it.reason}") }
                    merge.versionMap[record.version]?.let { localVersions[record.pluginId to record.version] = it }
                    when (merge.outcomes.firstOrNull()) {
                        is ImportedVersionOutcome.Appended -> "installed"
                        else -> "already_installed"
                    }
                } else {
                    val file = record.packageFile ?: projectPackageClient.resolveWorkerFile(record.pluginId, record.version)
                    val dependency = WorkflowPackageWorkerDependency(
                        pluginId = record.pluginId,
                        version = record.version,
                        schemaHash = record.schemaHash,
                        displayName = record.displayName,
                        packageFile = file,
                    )
                    when (val result = dependencyInstaller.installAll(listOf(dependency)).outcomes.single()) {
                        is WorkflowDependencyOutcome.AlreadyInstalled -> "already_installed"
                        is WorkflowDependencyOutcome.Downloaded -> "downloaded"
                        is WorkflowDependencyOutcome.Failed -> return keep("workers", "worker_missing", result.reason)
                    }
                }
                checklistWorkers += ChecklistWorker(record.pluginId, record.displayName.ifBlank { record.pluginId }, record.version, outcome)
                done += "worker:${record.pluginId}@${record.version}"
            }
        } finally {
            work.deleteRecursively()
        }

        // Input files come before the workflows, whose bindings name them.
        val root = File(project.folderPath)
        if (manifest.contents.files.count > 0) {
            onStatus("Copying input files…")
            runCatching {
                pkg.extractEntries("files/", root) { entry ->
                    // A file the project already has is added beside it under imports/.
                    projectPathOf(entry).let { if (File(root, it).exists()) "imports/package/$it" else it }
                }
            }.onFailure { return keep("files", "files_failed", it.message ?: "The input files could not be copied.") }
            done += "files"
        }

        onStatus("Adding workflows…")
        val session = sessionFactory.findSession(project.id)
            ?: return keep("workflows", "project_db_unavailable", "Ipek could not open the new project's database.")
        val warnings = mutableListOf<String>()
        val workflowNames = mutableMapOf<String, String>()
        // The exporting project's workflow id → the id the workflow has here.
        val workflowIds = mutableMapOf<String, String>()
        // The checklist names a credential's worker by the ref the package gives it.
        val workerNames = mutableMapOf<String, String>()
        val savedWorkflows = mutableMapOf<String, Workflow>()
        val records = manifest.contents.workflows
        val imported = sessionFactory.withSession(session) {
            val repository = session.workflowRepository
                ?: return@withSession keep("workflows", "project_db_unavailable", "The new project has no workflow store.")
            // Into an existing project a name that is taken gets a number: "Report (2)".
            val taken = repository.observeWorkflows().first().mapTo(mutableSetOf()) { it.name.lowercase() }
            records.forEachIndexed { index, record ->
                onProgress(ProjectImportProgress("Adding workflows", index, records.size, "workflow"))
                val text = pkg.readEntryText(ProjectPackageManifest.workflowFilePath(record.slug), MAX_WORKFLOW_BYTES)
                    ?: return@withSession keep("workflows", "workflow_missing", "The package has no workflow ${record.slug}.")
                val portable = json.decodeFromString(PortableWorkflow.serializer(), text).let { portable ->
                    // A bundled version merged under another local number is pinned to that number.
                    portable.copy(workers = portable.workers.map { worker ->
                        val local = worker.version?.let { localVersions[worker.pluginId to it] }
                        if (local != null) worker.copy(version = local) else worker
                    })
                }
                val name = uniqueName(record.name.ifBlank { portable.name.ifBlank { record.slug } }, taken)
                portable.workers.forEach { worker ->
                    workerNames[worker.ref] = worker.displayName ?: workers.firstOrNull { it.pluginId == worker.pluginId }?.displayName?.ifBlank { null } ?: worker.pluginId
                }
                val result = workflowImporter.importWorkflow(
                    WorkflowMaterializationRequest(
                        portable = portable,
                        current = Workflow(id = UUID.randomUUID().toString(), name = name),
                        projectRoot = File(project.folderPath),
                    ),
                )
                if (!result.isSuccessful) {
                    return@withSession keep("workflows", "workflow_invalid", "$name: ${result.errors.joinToString("; ")}")
                }
                warnings += result.warnings.map { "$name: $it" }
                // The versions just installed are loaded first, or the check finds their types unknown.
                result.workflow.workers.forEach { pluginManager.getOrLoadPlugin(it.workerTypeId) }
                warnings += validateWorkflows(result.workflow, request.file).map { "$name: $it" }
                repository.saveWorkflow(result.workflow)
                // A schedule arrives switched off; the user turns it on after entering credentials.
                pkg.takeIf { record.automation }?.readEntryText(ProjectPackageManifest.automationFilePath(record.slug), MAX_DOCUMENT_BYTES)?.let { text ->
                    runCatching {
                        val automation = PortableAutomation.decode(text)
                        AutomationScheduleStore(session.databaseLease ?: error("The new project's database is not open.")).saveSchedule(
                            UpsertAutomationScheduleCommand(
                                workflowId = result.workflow.id,
                                scheduleName = automation.name,
                                definition = automation.definition,
                                targetState = AutomationControlState.OFF,
                                expectedRevision = 0L,
                                operationId = UUID.randomUUID().toString(),
                                actorType = ActorType.USER,
                                unattendedFanOutPolicyJson = automation.unattendedFanOutPolicyJson,
                            ),
                        )
                    }.onFailure { warnings += "$name: the schedule could not be added (${it.message})." }
                }
                workflowNames[record.slug] = name
                record.id?.let { workflowIds[it] = result.workflow.id }
                savedWorkflows[record.slug] = result.workflow
                done += "workflow:${record.slug}"
            }
            manifest.takeIf { it.contents.document }
                ?.let { pkg.readEntryText(ProjectPackageManifest.DOCUMENT_PATH, MAX_DOCUMENT_BYTES) }
                // The document's workflow links follow the workflows to the ids they have here.
                ?.replace(WORKFLOW_LINK) { link -> workflowIds[link.groupValues[1]]?.let { "ipek://workflow/$it" } ?: link.value }
                ?.let { document ->
                    onStatus("Writing the project document…")
                    // Into an existing project the document goes after the one it has.
                    val existing = planStore.loadPlan()?.markdown.orEmpty()
                    planStore.withLock { savePlan(if (existing.isBlank()) document else existing.trimEnd() + "\n\n" + document) }
                    done += "document"
                }
            null
        }
        if (imported != null) return imported
        notifyWorkflowsChanged(listOf(project.id))

        // Run history and the Project DB copy an export may carry.
        runCatching {
            if (manifest.contents.history.count > 0) {
                onStatus("Copying run history…")
                val runStore = WorkflowRunStore2(root)
                val sourceRunStore = WorkflowRunStore2(File(manifest.sourceProjectRoot.orEmpty()))
                for ((slug, workflow) in savedWorkflows) {
                    val prefix = "${ProjectPackageManifest.HISTORY_DIR}/$slug/"
                    val folder = runStore.workflowDirectory(workflow)
                    manifest.entries.filter { it.path.startsWith(prefix) }
                        .forEach { pkg.extractEntry(it.path, File(folder, it.path.removePrefix(prefix))) }
                }
                // The runs' metadata names this project and its run folders (a renamed workflow's
                // included) and, in a new project, the worker versions merged here; into an
                // existing project its own runs keep their versions.
                ProjectExporter2.relocateMetadataFiles(
                    projectDir = root,
                    sourceProjectPath = manifest.sourceProjectRoot,
                    exportProjectId = project.id,
                    versionMap = if (into != null) emptyMap() else localVersions.entries.groupBy({ it.key.first }, { it.key.second to it.value }).mapValues { it.value.toMap() },
                    pathRemaps = records.filter { it.slug in savedWorkflows }.associate { record ->
                        sourceRunStore.workflowDirectory(Workflow(id = record.slug, name = record.name)).path to
                            runStore.workflowDirectory(savedWorkflows.getValue(record.slug)).relativeTo(root).path
                    },
                )
                done += "history"
            }
            if (manifest.contents.data.included && !dbStore.storeExists(root)) {
                onStatus("Copying the Project DB…")
                pkg.extractEntry(ProjectPackageManifest.DATA_PATH, File(root, "datastore.db"))
                done += "data"
            } else if (manifest.contents.data.included && appendTables.isNotEmpty()) {
                onStatus("Adding Project DB rows…")
                appendRows(pkg, root, appendTables)
                done += "data"
            }
        }.onFailure { return keep("files", "files_failed", it.message ?: "The project files could not be copied.") }

        // Dashboards: their source, authoring declaration and non-secret settings.
        val dashboards = manifest.contents.dashboards
        val dashboardIds by lazy { DashboardCatalogStore(File(project.folderPath)).listDashboards().mapTo(mutableSetOf()) { it.id } }
        dashboards.forEachIndexed { index, record ->
            onProgress(ProjectImportProgress("Adding dashboards", index, dashboards.size, "dashboard"))
            val source = pkg.readEntryText(ProjectPackageManifest.dashboardSourcePath(record.id), MAX_DOCUMENT_BYTES)
            val authoring = pkg.readEntryText(ProjectPackageManifest.dashboardAuthoringPath(record.id), MAX_DOCUMENT_BYTES)
            if (source == null || authoring == null) {
                return keep("dashboards", "dashboard_missing", "The package has no source for the dashboard ${record.id}.")
            }
            val settings = pkg.readEntryText(ProjectPackageManifest.dashboardSettingsPath(record.id), MAX_DOCUMENT_BYTES)
                ?.let { json.parseToJsonElement(it) as? JsonObject }
                ?.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.content?.let { key to it } }
                ?.toMap()
                .orEmpty()
            dashboardImporter.importDashboard(
                databaseId = project.id,
                projectRoot = File(project.folderPath),
                dashboardId = uniqueName(record.id, dashboardIds, "-"),
                title = record.title,
                sourceText = source,
                declarationJson = authoring,
                settings = settings,
                workflowAliases = emptyMap(),
            )
            done += "dashboard:${record.id}"
        }

        val checklist = ProjectPackageImportChecklist(
            importedAt = System.currentTimeMillis(),
            sourceName = request.file.name,
            templateId = manifest.projectTemplateId,
            workers = checklistWorkers,
            credentials = manifest.requiredCredentials,
            blankedValues = manifest.blankedValues,
            notes = manifest.notes,
            workflowNames = workflowNames,
            workerNames = workerNames,
        )
        // Kept in the project until its rows are done; a merge lists its rows beneath the earlier ones.
        ImportChecklistStore.saveChecklist(root, ImportChecklistStore.readChecklist(root)?.let(checklist::mergedAfter) ?: checklist)
        val source = manifest.projectTemplateId
            ?.let { ProjectSource.Catalog(it, manifest.version) }
            ?: ProjectSource.FileSource
        return ProjectPackageOutcome.Imported(project, checklist, source, warnings)
    }

    /**
     * Where an exported input file goes in the project: pinned outputs and files from outside the
     * project under `imports/package/`, the rest at their project-relative path (the paths the
     * exported workflows name).
     */
    private fun projectPathOf(entryPath: String): String {
        val path = entryPath.removePrefix("files/")
        return when {
            path.startsWith("_pins/") -> "imports/package/pins/" + path.removePrefix("_pins/")
            path.startsWith("_external/") -> "imports/package/" + path.removePrefix("_external/")
            else -> path
        }
    }

    private companion object {
        const val MAX_WORKFLOW_BYTES = 16L * 1024 * 1024
        const val MAX_DOCUMENT_BYTES = 4L * 1024 * 1024
        val WORKFLOW_LINK = Regex("ipek://workflow/([A-Za-z0-9][A-Za-z0-9_.:-]*)")
    }
}
