/*
 * Turns a cancellation into the import's failure result. The plan, checklist, project and source
 * file are fixed when the step is built. The context, manifest and stage are kept as lambdas and
 * only evaluated inside cancelImport, so the report reflects progress made after construction.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ChecklistBuilder
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportContext
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportPlan
import java.io.File

/**
 * Reports the import as cancelled through [ProjectPackageImporter.failImport],
 * using the context, manifest and stage current at the time of the call.
 */
private class CancelImportStep(
    private val context: () -> ImportContext,
    private val plan: ImportPlan,
    private val checklist: ChecklistBuilder,
    private val project: Project,
    private val manifest: () -> ProjectPackageManifest,
    private val importer: ProjectPackageImporter,
    private val stage: () -> String,
    private val file: File,
) {
    /**
     * Each call yields a failure with code import_cancelled. A later call re-reads the lambdas and
     * may report a different stage.
     */
    suspend fun cancelImport(): ImportResult.ImportFailure =
        importer.failImport(
            context = context(),
            plan = plan,
            checklist = checklist,
            project = project,
            manifest = manifest(),
            stage = stage(),
            sourceFile = file,
            code = "import_cancelled",
            message = "The import was cancelled.",
        )
}
