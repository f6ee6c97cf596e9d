/*
 * Drives the package import screen. Choosing a file starts an inspection on the IO dispatcher,
 * then vendor verification and a collision-free name proposal, all written into one ImportUiState
 * flow that the UI observes. Picking a destination project switches from creating a new project to
 * merging into it, and loads a preview whose table choices fill appendTables. startImport
 * snapshots the state, builds either a merge or a new-project request, and reports progress
 * through busyStage. Name and path errors are recomputed after each change to the name, folder or
 * file.
 */
package com.quameren.desktop.ui.screens.projects.packages

import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.projects.ProjectInspection
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.data.workflow.DestinationValidator
import com.quameren.desktop.data.workflow.ProjectLocation
import com.quameren.desktop.domain.projectpackage.ImportResult
import com.quameren.desktop.domain.projectpackage.ImportSource
import com.quameren.desktop.domain.projectpackage.ProjectImportRequest
import com.quameren.desktop.domain.projectpackage.ProjectMergeImportRequest
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * State holder for importing a project package. It inspects the chosen file and imports it
 * either as a new project ([ProjectImportRequest]) or into an existing project — the merge —
 * ([ProjectMergeImportRequest], with a preview and an explicit table selection).
 */
class NewProjectViewModel(
    private val importer: ProjectPackageImporter,
    private val projectStore: ProjectPackageReader,
    private val existingNames: () -> Set<String>,
    private val scope: CoroutineScope,
    private val ioScope: CoroutineScope,
    private val baseDirectory: String = ReleaseConfig.version,
) {
    /**
     * The single source of truth for the screen. It is written only inside this class and exposed
     * read-only through state.
     */
    private val mutableState = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = mutableState.asStateFlow()

    /** Reads and verifies the chosen package file, then proposes a unique project name. */
    fun onFileSelected(file: File) {
        // Clears everything tied to the previous file, including the merge preview and table
        // selection, so results from an earlier package are not shown while the new one is
        // inspected.
        mutableState.update { current ->
            current.copy(
                file = file,
                inspecting = true,
                inspection = null,
                source = null,
                error = null,
                result = null,
                mergePreview = null,
                appendTables = emptySet(),
            )
        }
        scope.launch {
            try {
                // Inspection reads the file, so only this call runs on the IO dispatcher; the rest
                // of the coroutine stays on scope's dispatcher.
                val inspection = withContext(Dispatchers.IO) { projectStore.inspect(file, baseDirectory) }
                when (inspection) {
                    is ProjectInspection.Failure -> mutableState.update { current ->
                        current.copy(inspecting = false, inspection = inspection, error = inspection.message)
                    }
                    is ProjectInspection.InspectedProject -> {
                        val projectFile = inspection.packageFile
                        // A failed verification leaves source null below and puts its message in
                        // error. The inspection is still stored, so the chosen file stays shown.
                        val sourceResult = importer.verifyPackageVendor(projectFile)
                        val proposedName = uniqueProjectName(projectFile.name)
                        // The success value is kept only if it is an ImportSource; any other type
                        // also yields null.
                        val source = sourceResult.getOrNull() as? ImportSource
                        // Dashboards are preselected only for a catalog source whose manifest
                        // lists at least one dashboard; a catalog package with zero dashboards
                        // starts with activateDashboards false.
                        val hasDashboards = source is ImportSource.CatalogSource &&
                            projectFile.manifest.contents.dashboards.isNotEmpty()
                        mutableState.update { current ->
                            current.copy(
                                inspecting = false,
                                inspection = inspection,
                                source = source,
                                projectName = proposedName,
                                activateDashboards = hasDashboards,
                                error = sourceResult.exceptionOrNull()?.message,
                            )
                        }
                        // Runs after the proposed name is in state, because validateName reads
                        // projectName from mutableState.value.
                        validateName()
                        // If a destination was chosen before this file, the merge preview is
                        // reloaded for the new package.
                        if (mutableState.value.destinationProjectId != null) loadPackage()
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of being
                // reported as a read error by the catch below.
                throw exception
            } catch (exception: Exception) {
                mutableState.update { current ->
                    current.copy(
                        inspecting = false,
                        error = exception.message ?: "Ipek could not read that file."
                    )
                }
            }
        }
    }

    /**
     * Every edit revalidates, so nameError reflects the latest text.
     */
    fun setProjectName(name: String) {
        mutableState.update { it.copy(projectName = name) }
        validateName()
    }

    /**
     * Both the folder-exists check and the path check depend on parentFolder, so a new location
     * also revalidates the name.
     */
    fun setLocation(location: String) {
        mutableState.update { it.copy(parentFolder = location) }
        validateName()
    }

    /**
     * Sets the flag that startImport passes as runNow in both request types.
     */
    fun setImporting(importing: Boolean) {
        mutableState.update { it.copy(activateDashboards = importing) }
    }

    /** Chooses (or clears) the destination project — null imports as a new Ipek project. */
    fun setSelectedPackage(packageId: String?) {
        // The preview and selected tables belong to one destination, so they are cleared here. A
        // null id loads no preview, and startImport then builds a new-project request.
        mutableState.update {
            it.copy(error = null, destinationProjectId = packageId, mergePreview = null, appendTables = emptySet())
        }
        if (packageId != null) loadPackage()
    }

    /** Checks (or clears) one table in the explicit append-selection. Merge-only. */
    fun toggleInSet(name: String, inSet: Boolean) {
        // Set plus and minus make this idempotent: checking a table twice keeps one entry, and
        // unchecking an absent one changes nothing.
        mutableState.update {
            it.copy(appendTables = if (inSet) it.appendTables + name else it.appendTables - name)
        }
    }

    /**
     * Previews the import into [destinationProjectId] and keeps only that selection's preview,
     * so a late preview can never overwrite a newer selection.
     */
    private fun loadPackage() {
        // Both guards return without launching when there is no package or no destination.
        val projectFile = mutableState.value.marketplaceProject ?: return
        val destinationProjectId = mutableState.value.destinationProjectId ?: return
        scope.launch {
            try {
                val preview = importer.previewPackage(projectFile, destinationProjectId)
                mutableState.update {
                    // The id and package captured at launch are compared with the current ones,
                    // so a preview that arrives after the user picked another destination or
                    // file, or cleared it, is dropped.
                    if (it.destinationProjectId != destinationProjectId || it.marketplaceProject != projectFile) it
                    else it.copy(mergePreview = preview)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A failure sets only error and leaves mergePreview untouched.
                mutableState.update {
                    it.copy(error = exception.message ?: "Ipek could not read that project.")
                }
            }
        }
    }

    /** Closes the shown plugin source. */
    fun reset() {
        mutableState.update { it.copy(sourceViewer = null) }
    }

    /**
     * Reads the source of one version of a worker plugin in the package and shows it.
     * Unknown plugins, versions or versions without a source path are ignored.
     */
    fun downloadPluginVersion(name: String, version: Int) {
        // Each lookup returns silently on a miss: no package, no manifest for name, no entry whose
        // versionNumber equals version, or no sourcePath.
        val projectFile = mutableState.value.marketplaceProject ?: return
        val manifest = projectFile.pluginManifests[name] ?: return
        val entry = manifest.versions.firstOrNull { it.versionNumber == version } ?: return
        val sourcePath = entry.sourcePath ?: return
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                projectStore.readPluginSource(projectFile, name, sourcePath)
            }
            // A null read still opens the viewer with a fixed message. The title joins displayName
            // and the version, so version 3 ends in v3.
            mutableState.update {
                it.copy(
                    sourceViewer = SelectedFile(
                        name = "${manifest.displayName} v$version",
                        content = text ?: "The source could not be read.",
                    ),
                )
            }
        }
    }

    /**
     * onResult is invoked only on success, after the result is in state, and it runs in the
     * coroutine on ioScope.
     */
    fun startImport(onResult: (ImportResult.Success) -> Unit = {}) {
        // The snapshot is taken once, so edits made while the import runs do not change the
        // request built below.
        val current = mutableState.value
        val projectFile = current.marketplaceProject ?: return
        // When canImport is false, nothing is launched and busyStage stays unchanged.
        if (!current.canImport) return

        mutableState.update { it.copy(busyStage = "Starting…", error = null) }
        // Runs on ioScope, unlike the inspection and preview coroutines, which use scope.
        ioScope.launch {
            val result = try {
                // Each stage message from the importer replaces busyStage, so the UI shows only
                // the latest stage.
                val onStage: (String) -> Unit = { setOutputMessage(it) }
                // A destination project means a merge into it; otherwise a new project is created.
                if (current.destinationProjectId != null) {
                    importer.importPackage(
                        ProjectMergeImportRequest(
                            packageFile = projectFile.file,
                            expectedPackageSha256 = projectFile.expectedPackageSha256,
                            destinationProjectId = current.destinationProjectId,
                            runNow = current.activateDashboards,
                            tablesToMerge = current.appendTables,
                        ),
                        onStage,
                    )
                } else {
                    // Name and folder are trimmed here as in validateName, so the validated value
                    // is the one sent.
                    importer.importPackage(
                        ProjectImportRequest(
                            packageFile = projectFile.file,
                            expectedPackageSha256 = projectFile.expectedPackageSha256,
                            projectName = current.projectName.trim(),
                            parentFolder = current.parentFolder.trim(),
                            runNow = current.activateDashboards,
                        ),
                        onStage,
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // Any thrown exception becomes an ImportFailure, so the when below handles thrown
                // and returned failures alike. Only stage, reason and message are passed here.
                ImportResult.ImportFailure(
                    stage = "read",
                    reason = "import_failed",
                    message = exception.message ?: "Import failed."
                )
            }
            when (result) {
                is ImportResult.Success -> {
                    // busyStage returns to null on both outcomes, which ends the busy display.
                    mutableState.update { it.copy(busyStage = null, result = result) }
                    onResult(result)
                }
                is ImportResult.ImportFailure -> mutableState.update { current ->
                    current.copy(
                        busyStage = null,
                        error = result.message,
                        errorDetail = result.detail,
                        errorSuggestion = result.suggestion,
                    )
                }
            }
        }
    }

    private fun setOutputMessage(message: String) {
        mutableState.update { it.copy(busyStage = message) }
    }

    /**
     * Computes both errors from the current state and writes them in one update; a null means that
     * field is valid.
     */
    private fun validateName() {
        val current = mutableState.value
        val name = current.projectName.trim()
        // Checks stop at the first problem: an empty name, then the DestinationValidator message,
        // then an existing folder at parentFolder/name.
        val nameError = when {
            name.isEmpty() -> "Enter a project name"
            else -> DestinationValidator.validate(name) ?: run {
                val target = File(current.parentFolder.trim(), name)
                if (target.exists()) "A folder named \"$name\" already exists here. Choose another name." else null
            }
        }
        // Only a RejectedProjectLocation yields a path error; any other location result gives
        // null.
        val pathError = (ProjectLocation.fromPath(current.parentFolder)
            as? ProjectLocation.RejectedProjectLocation)?.reason
        mutableState.update { it.copy(nameError = nameError, pathError = pathError) }
    }

    /**
     * Proposes a name that differs, ignoring case, from every name returned by existingNames, and
     * that does not match any existing entry in parentFolder.
     */
    private fun uniqueProjectName(rawName: String): String {
        // Each of \ / : * ? " < > | becomes a space, so "Q3:Sales" becomes "Q3 Sales".
        val cleaned = rawName.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim()
        // A name that is blank after cleaning falls back to a default, and the base is cut to 80
        // characters. The numbered suffix is added after the cut, so a proposal can be longer than
        // 80.
        val base = cleaned.ifBlank { "Imported project" }.take(80)
        // Lowercased once so the comparison in isAvailable is case-insensitive.
        val existing = existingNames().mapTo(mutableSetOf()) { it.lowercase() }
        val destination = File(mutableState.value.parentFolder)
        fun isAvailable(candidate: String) =
            candidate.lowercase() !in existing && !File(destination, candidate).exists()
        if (isAvailable(base)) return base
        // Numbering starts at 2: if "Sales" and "Sales (2)" are taken, the loop tries "Sales (3)"
        // next and returns it when it is free.
        var number = 2
        while (!isAvailable("$base ($number)")) number += 1
        return "$base ($number)"
    }
}
