/*
 * Bundles an open project with its repositories and an optional database lease; only the project
 * is non-null. Closing releases just the lease, does nothing when there is none, and leaves the
 * repositories untouched.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository

data class ProjectSessionHandle(
    val project: Project,
    val workflowRepository: WorkflowRepository?,
    val workerTemplateRepository: WorkerTemplateRepository?,
    val workflowTemplateRepository: WorkflowTemplateRepository?,
    val databaseLease: ProjectDatabaseLease?
) : AutoCloseable {
    override fun close() {
        databaseLease?.close()
    }
}
