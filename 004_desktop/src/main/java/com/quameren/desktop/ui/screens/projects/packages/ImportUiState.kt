package com.quameren.desktop.ui.screens.projects.packages

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.data.marketplace.projects.ProjectInspection
import com.quameren.desktop.data.marketplace.projects.ProjectPackageFile
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ImportSource
import com.quameren.desktop.domain.projectpackage.MarketplaceImporter
import com.quameren.desktop.domain.projectpackage.MergePreview
import java.io.File

/**
 * What the import form is currently holding.
 */
data class ImportUiState(
    val file: File? = null,
    val inspecting: Boolean = false,
    /** The preflight result of the chosen file. */
    @JvmField val inspection: ProjectInspection? = null,
    /** The source the package is imported from; required before an import can start. */
    val source: ImportSource? = null,
    val projectName: String = "",
    val parentFolder: String = AppPaths.defaultProjectsFolder().absolutePath,
    val nameError: String? = null,
    val pathError: String? = null,
    val activateDashboards: Boolean = false,
    /** Label of the running import step; non-null while an import is in flight. */
    val busyStage: String? = null,
    val error: String? = null,
    /** The partially-created project left by a failed attempt; blocks another import while set. */
    val partialProject: Project? = null,
    val partial: List<String> = emptyList(),
    /** Set once the import has finished. */
    val result: MarketplaceImporter.ImportResult? = null,
    /** The selected file opened for viewing. */
    val sourceViewer: SelectedFile? = null,
    /**
     * Set for a merge-append import: the id of the existing project the package is appended into instead of
     * a new project name/folder being chosen.
     */
    val destinationProjectId: String? = null,
    /** The merge-append preview for the selected file/project. */
    val mergePreview: MergePreview? = null,
    /** Selected source table keys for a merge-append import. */
    val appendTables: Set<String> = emptySet(),
) {
    /**
     * Non-null only when the inspection recognised a project package; no inspection yet, or any
     * other outcome, leaves it null and so keeps canImport false.
     */
    val marketplaceProject: ProjectPackageFile?
        get() = (inspection as? ProjectInspection.InspectedProject)?.pkg

    /** Either the file is still being inspected, or an import is in flight. */
    val isBusy: Boolean
        get() = inspecting || busyStage != null

    /**
     * The acceptance gate: a project package is inspected with a source, nothing is running, finished or
     * left over, and either the append preview is there or a valid new project name and folder were chosen.
     */
    val canImport: Boolean
        get() = marketplaceProject != null && source != null && !isBusy && result == null && partialProject == null &&
            (if (destinationProjectId != null) {
                // Appending into an existing project only needs its preview.
                mergePreview != null
            } else {
                // A new project needs both field errors cleared and a non-blank name and folder; a
                // name or folder of only spaces is rejected here.
                nameError == null && pathError == null && projectName.isNotBlank() && parentFolder.isNotBlank()
            })
}
