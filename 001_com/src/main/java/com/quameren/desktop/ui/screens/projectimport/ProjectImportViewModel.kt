package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.data.marketplace.projects.MarketplaceProjectRepository
import com.quameren.desktop.data.marketplace.projects.ProjectInspection.InspectionSuccess
import com.quameren.desktop.data.marketplace.projects.ProjectInspection.LoadedProject
import com.quameren.desktop.data.workflow.ProjectLocation as FolderStatus
import com.quameren.desktop.data.workflow.ProjectLocation.Problem as FolderStatusMessage
import com.quameren.desktop.data.workflow.DestinationValidator as ProjectNameRules
import com.quameren.desktop.domain.projectpackage.ProjectImportProgress
import com.quameren.desktop.domain.projectpackage.ProjectImportRequest
import com.quameren.desktop.domain.projectpackage.ProjectMergeImportRequest
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageOutcome.Failed as ProjectPackageFailure
import com.quameren.desktop.domain.projectpackage.ProjectPackageOutcome.Imported as ProjectPackageImport
import com.quameren.desktop.domain.projectpackage.ProjectSource.Catalog as CatalogSource
import com.quameren.desktop.platform.AppConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State and workflow of the one-project import dialog: inspects a package file,
 * suggests a unique name (checked against [existingNamesProvider]), validates the
 * name and location, runs the import on the background scope and loads the merge
 * preview for an existing destination.
 */
class ProjectImportViewModel(
    private val importer: ProjectPackageImporter,
    private val marketplaceRepository: MarketplaceProjectRepository,
    private val existingNamesProvider: () -> Set<String>,
    private val scope: CoroutineScope,
    private val backgroundScope: CoroutineScope,
    /** Passed to the Marketplace inspection of a file. */
    private val workspaceRoot: String = AppConfig.version
) {
    private val mutableState = MutableStateFlow(ImportUiState())
    val stateFlow: StateFlow<ImportUiState> = mutableState.asStateFlow()

    /**
     * Inspects [file] and pre-fills the suggested (unique) name. A failed read of the
     * package source shows its message next to the inspection.
     */
    fun importFile(file: File) {
        // Everything derived from the previous file is cleared first, so no old result, preview or
        // table choice shows while the new file is inspected.
        mutableState.update {
            it.copy(
                projectFile = file,
                inspecting = true,
                inspection = null,
                source = null,
                error = null,
                result = null,
                mergePreview = null,
                appendTables = emptySet()
            )
        }
        scope.launch {
            try {
                when (val inspection = withContext(Dispatchers.IO) { marketplaceRepository.inspect(file, workspaceRoot) }) {
                    is LoadedProject -> mutableState.update {
                        it.copy(inspecting = false, inspection = inspection, error = inspection.error)
                    }
                    is InspectionSuccess -> {
                        val details = inspection.details
                        // A failed read still shows the inspection; the source stays null and its
                        // message goes into error.
                        val source = importer.readSource(details)
                        // The unique name is checked against the parent folder chosen at this
                        // moment.
                        val name = makeUniqueName(details.name)
                        mutableState.update {
                            it.copy(
                                inspecting = false,
                                inspection = inspection,
                                source = source.getOrNull(),
                                projectName = name,
                                activateDashboards = (details.manifest.handover || source.getOrNull() is CatalogSource) &&
                                    details.manifest.contents.dashboards.isNotEmpty(),
                                error = source.exceptionOrNull()?.message
                            )
                        }
                        // Runs after the suggested name is stored, so nameError matches it.
                        validateName()
                        // A destination that is already chosen needs its preview again.
                        if (mutableState.value.destinationProjectId != null) renameProject()
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled job is not
                // shown as a read error.
                throw exception
            } catch (exception: Exception) {
                // Anything that throws while reading shows its message.
                mutableState.update {
                    it.copy(inspecting = false, error = exception.message ?: "Ipek could not read that file.")
                }
            }
        }
    }

    /** Sets the destination parent folder and revalidates the name. */
    fun setLocation(parentFolder: String) {
        mutableState.update { it.copy(parentFolder = parentFolder) }

        validateName()
    }

    fun setName(name: String) {
        mutableState.update { it.copy(projectName = name) }

        validateName()
    }

    /** Chooses (or clears) the destination project — null imports as a new Ipek project. */
    fun setSelectedPackage(packageId: String?) {
        mutableState.update {
            // Preview and table selection belong to the previous destination, so both are reset.
            it.copy(error = null, destinationProjectId = packageId, mergePreview = null, appendTables = emptySet())
        }
        renameProject()
    }

    /** Checks (or clears) one table in the explicit append-selection. Merge-only. */
    fun toggleInSet(name: String, inSet: Boolean) {
        mutableState.update {
            it.copy(appendTables = if (inSet) it.appendTables + name else it.appendTables - name)
        }
    }

    /** Closes the plugin source viewer. */
    fun resetState() {
        // Only the source viewer is cleared; the rest of the state is kept.
        mutableState.update { it.copy(sourceViewer = null) }
    }

    /**
     * Loads the source of one plugin version of the inspected package into the
     * source viewer.
     */
    fun loadPluginSource(packageName: String, versionNumber: Int) {
        val details = mutableState.value.inspectionDetails ?: return
        val plugin = details.plugins[packageName] ?: return
        val version = plugin.versions.firstOrNull { it.versionNumber == versionNumber } ?: return
        val path = version.sourcePath ?: return
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                // 512L * 1024 is 524288, passed as a Long; any exception becomes null, which shows
                // the fallback text.
                runCatching { marketplaceRepository.readPluginSource(details, packageName, path, 512L * 1024) }.getOrNull()
            }
            mutableState.update {
                it.copy(
                    sourceViewer = SourceView("${plugin.displayName} v$versionNumber", text ?: "The source could not be read.")
                )
            }
        }
    }

    /**
     * Runs the import, or the merge into the chosen destination, on the background
     * scope. Progress and status update the state as they arrive; a success reports
     * the imported row, a failure shows its reason.
     */
    fun importProject(onImported: (ProjectPackageImport) -> Unit) {
        // The job below works from this snapshot, so edits made while the import runs do not
        // change the request.
        val state = mutableState.value
        val details = state.inspectionDetails
        if (details == null || !state.isReadyToImport) return
        mutableState.update {
            it.copy(busyStage = "Starting…", progress = ProjectImportProgress("Starting…"), error = null)
        }
        backgroundScope.launch {
            val outcome = try {
                // A chosen destination means a merge into that project; with none, a new project
                // is created from the package.
                state.destinationProjectId?.let { destinationId ->
                    importer.mergeImport(
                        ProjectMergeImportRequest(
                            file = details.file,
                            expectedPackageSha256 = details.expectedPackageSha256,
                            projectId = destinationId,
                            activateDashboards = state.activateDashboards,
                            appendTables = state.appendTables
                        ),
                        onProgress = { progress -> setProgress(progress) },
                        onStatus = { status -> setStatusMessage(status) }
                    )
                } ?: importer.importPackage(
                    ProjectImportRequest(
                        file = details.file,
                        expectedPackageSha256 = details.expectedPackageSha256,
                        projectName = state.projectName.trim(),
                        parentFolder = state.parentFolder.trim(),
                        activateDashboards = state.activateDashboards
                    ),
                    onProgress = { progress -> setProgress(progress) },
                    onStatus = { status -> setStatusMessage(status) }
                )
            } catch (exception: CancellationException) {
                // Rethrown so cancellation stops the job instead of becoming a failure outcome.
                throw exception
            } catch (exception: Exception) {
                // Unexpected errors become a failure outcome as well.
                ProjectPackageFailure("read", "import_failed", exception.message ?: "Import failed.")
            }
            when (outcome) {
                is ProjectPackageImport -> {
                    // The result is stored before onImported runs, so the callback sees the
                    // finished state.
                    mutableState.update { it.copy(busyStage = null, progress = null, result = outcome) }

                    onImported(outcome)
                }

                is ProjectPackageFailure -> mutableState.update {
                    it.copy(
                        busyStage = null,
                        progress = null,
                        error = outcome.reason,
                        partialProject = outcome.projectKept,
                        partial = outcome.partial
                    )
                }
            }
        }
    }

    /**
     * Loads the merge preview for the chosen destination. A preview that arrives after
     * the destination or the inspected package changed is dropped.
     */
    private fun renameProject() {
        val state = mutableState.value
        val details = state.inspectionDetails ?: return
        val destinationProjectId = state.destinationProjectId ?: return
        scope.launch {
            try {
                val preview = importer.previewMerge(details, destinationProjectId)
                mutableState.update {
                    // The preview is kept only if the destination and the package hash are still
                    // those it was requested for; otherwise the state is left unchanged.
                    if (it.destinationProjectId == destinationProjectId &&
                        it.inspectionDetails?.expectedPackageSha256 == details.expectedPackageSha256
                    ) {
                        it.copy(mergePreview = preview)
                    } else {
                        it
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so a cancelled preview leaves the error field alone.
                throw exception
            } catch (exception: Exception) {
                mutableState.update {
                    it.copy(error = exception.message ?: "Ipek could not read that project.")
                }
            }
        }
    }

    /**
     * Called from the import callbacks on the background scope; update applies each change
     * atomically.
     */
    private fun setStatusMessage(message: String) { mutableState.update { it.copy(busyStage = message) } }

    private fun setProgress(progress: ProjectImportProgress) { mutableState.update { it.copy(progress = progress) } }

    /**
     * Checks the name against the shared `ProjectNameRules` and against an existing
     * folder of that name in the destination, and checks the destination folder itself.
     */
    private fun validateName() {
        val state = mutableState.value
        val trimmed = state.projectName.trim()
        // An empty name is reported first; the folder-exists check runs only when
        // ProjectNameRules.validate returns null.
        val nameError = when {
            trimmed.isEmpty() -> "Enter a project name"

            else -> ProjectNameRules.validateName(trimmed)
                ?: if (File(state.parentFolder.trim(), trimmed).exists()) "A folder named \"$trimmed\" already exists here. Choose another name." else null
        }
        // Only a FolderStatusMessage yields a path error; any other status clears pathError.
        val pathError = (FolderStatus.fromPath(state.parentFolder) as? FolderStatusMessage)?.message
        mutableState.update { it.copy(nameError = nameError, pathError = pathError) }
    }

    /**
     * A name, cleaned of path characters, that no existing project or folder in the
     * destination uses yet; a numbered suffix is added when needed.
     */
    private fun makeUniqueName(name: String): String {
        // Each of \ / : * ? " < > | becomes a space, so "Q1/Q2: Sales" becomes "Q1 Q2  Sales"; a
        // name that is blank after trimming becomes "Imported project".
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifBlank { "Imported project" }
        // The cut to 80 characters happens before any suffix, so a numbered name can reach 80 plus
        // the length of " (n)".
        val base = cleaned.take(80)
        // Names are compared in lowercase, so "Sales" counts as taken when "sales" exists.
        val taken = existingNamesProvider().map { it.lowercase() }.toSet()
        val parent = File(mutableState.value.parentFolder)
        fun available(candidate: String) = candidate.lowercase() !in taken && !File(parent, candidate).exists()
        if (available(base)) return base
        var suffix = 2
        // Numbering starts at 2: if "Report" is taken the result is "Report (2)", then "Report
        // (3)", and so on until neither the name list nor a folder in the parent has it.
        while (!available("$base ($suffix)")) suffix++
        return "$base ($suffix)"
    }

    private companion object
}
