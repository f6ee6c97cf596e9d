package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.data.marketplace.projects.InspectionDetails
import com.quameren.desktop.data.marketplace.projects.ProjectInspection
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.MergePreview
import com.quameren.desktop.domain.projectpackage.ProjectImportProgress
import com.quameren.desktop.domain.projectpackage.ProjectPackageOutcome
import com.quameren.desktop.domain.projectpackage.ProjectSource
import com.quameren.desktop.platform.AppPaths
import java.io.File

/**
 * Everything the import screen shows.
 */
data class ImportUiState(
    val projectFile: File? = null,
    val inspecting: Boolean = false,
    val inspection: ProjectInspection? = null,
    val source: ProjectSource? = null,
    val projectName: String = "",
    val parentFolder: String = AppPaths.getDefaultAppDataDir().absolutePath,
    val nameError: String? = null,
    val pathError: String? = null,
    val activateDashboards: Boolean = false,
    /** Short phase label while a stage runs; null when idle. */
    val busyStage: String? = null,
    val progress: ProjectImportProgress? = null,
    val error: String? = null,
    val partialProject: Project? = null,
    val partial: List<String> = emptyList(),
    val result: ProjectPackageOutcome.Imported? = null,
    val sourceViewer: SourceView? = null,
    // Set when importing into an existing project; the import then needs a merge preview
    // instead of a name and folder.
    val destinationProjectId: String? = null,
    val mergePreview: MergePreview? = null,
    val appendTables: Set<String> = emptySet(),
) {
    /**
     * Null when nothing has been inspected yet and also for any inspection result other than
     * InspectionSuccess. A failed inspection therefore blocks isReadyToImport the same way as
     * having no file.
     */
    val inspectionDetails: InspectionDetails?
        get() = (inspection as? ProjectInspection.InspectionSuccess)?.details

    /**
     * Busy while the package is being inspected or while any stage label is set. Either one keeps
     * isReadyToImport false, so clearing busyStage alone does not re-enable the import during
     * inspection.
     */
    val isBusy: Boolean get() = inspecting || busyStage != null

    /**
     * A parsed package with a source, nothing running, no result yet, and either a merge
     * preview for the destination or a valid name and folder: the import may run.
     */
    val isReadyToImport: Boolean
        get() = inspectionDetails != null && source != null && !isBusy && result == null &&
            partialProject == null && (
                if (destinationProjectId != null) mergePreview != null
                else nameError == null && pathError == null &&
                    projectName.isNotBlank() && parentFolder.isNotBlank()
            )
}
