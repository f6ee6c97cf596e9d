/*
 * Runs two importer stages in a fixed order. First comes the part named after the request file;
 * only the file's name, not its path, reaches importNamedPart. Then comes the database import,
 * which also receives the checklist and the agent-control session.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageArchive
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ChecklistBuilder
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportContext
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportPlan

/**
 * Imports the part named after [request]'s file, then runs
 * [ProjectPackageImporter.importIntoDatabase] with the importer's
 * agent-control session.
 */
private class ProjectImportStep(
    private val importer: ProjectPackageImporter,
    private val archive: ProjectPackageArchive,
    private val context: ImportContext,
    private val request: ProjectImportRequest,
    private val plan: ImportPlan,
    private val checklist: ChecklistBuilder,
) {
    suspend fun importProject() {
        ProjectPackageImporter.importNamedPart(importer, archive, context, request.file.name, plan)
        // The session is only requested once the named part has been imported, so an exception
        // from importNamedPart skips both this request and the database import.
        val session = importer.getAgentControlSession()
        ProjectPackageImporter.importIntoDatabase(importer, archive, context, session, checklist, plan)
    }
}
