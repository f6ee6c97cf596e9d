/*
 * Has the same body as CheckedWorkflowImportStep. It obtains the importer's agent-control session
 * first, then hands it to ProjectPackageImporter.runImportSteps with the archive, workflow map,
 * context, checklist and plan.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageArchive
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ChecklistBuilder
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportContext
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportPlan

/**
 * Runs the workflow import for [archive] with the importer's agent-control
 * session.
 */
private class WorkflowImportStep(
    private val importer: ProjectPackageImporter,
    private val archive: ProjectPackageArchive,
    private val workflows: Map<String, PortableWorkflow>,
    private val context: ImportContext,
    private val checklist: ChecklistBuilder,
    private val plan: ImportPlan,
) {
    suspend fun importWorkflows() {
        // Requested each time importWorkflows runs, so the session comes from the importer at run
        // time rather than when this step object is built.
        val session = importer.getAgentControlSession()
        ProjectPackageImporter.runImportSteps(importer, archive, workflows, context, session, checklist, plan)
    }
}
