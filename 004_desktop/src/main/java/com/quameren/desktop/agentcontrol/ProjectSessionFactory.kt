package com.quameren.desktop.agentcontrol

import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import kotlinx.coroutines.withContext

/**
 * Gives agent calls the project they were captured for. The open project uses the repositories
 * the app already holds and a lease shared with the app's own; any other saved project gets a
 * session on a lease of its own database, so a call never reads or writes the project that happens
 * to be open instead.
 */
class ProjectSessionFactory(
    private val projectRepository: ProjectRepository,
    private val repositoryRegistry: RepositoryRegistry,
    private val projectDatabaseManager: ProjectDatabaseManager,
) {
    /** Null for a null id, an unknown project, or a project whose database cannot be opened. */
    fun findSession(projectId: String?): ProjectSessionHandle? {
        projectId ?: return null
        val project = projectRepository.findProjectById(projectId) ?: return null
        val snapshot = repositoryRegistry.getSnapshot()
        if (snapshot.projectId == projectId && snapshot.workflowRepository != null) {
            return ProjectSessionHandle(
                project = project,
                workflowRepository = snapshot.workflowRepository,
                workerTemplateRepository = snapshot.workerTemplateRepository,
                workflowTemplateRepository = snapshot.workflowTemplateRepository,
                databaseLease = runCatching { projectDatabaseManager.acquireExisting(project) }.getOrNull(),
            )
        }
        val lease = runCatching { projectDatabaseManager.acquireExisting(project) }.getOrNull() ?: return null
        return ProjectSessionHandle(
            project = project,
            workflowRepository = lease.workflowRepository,
            workerTemplateRepository = lease.workerTemplateRepository,
            workflowTemplateRepository = lease.workflowTemplateRepository,
            databaseLease = lease,
        )
    }

    /**
     * Runs [block] with [session] installed for the coroutine (see [ProjectSessionContext]) and
     * releases the session's lease afterwards. With no session, [block] runs as it is.
     */
    suspend fun <T> withSession(session: ProjectSessionHandle?, block: suspend () -> T): T {
        if (session == null) return block()
        return session.use { withContext(ProjectSessionContext(it)) { block() } }
    }
}
