/*
 * Registers Koin singletons for the project database, the project repository and the current
 * Project. The repository gets two callbacks: one calls beginProjectDeletion on the run
 * coordinator, and the other removes the project from AutomationStore. The Project singleton
 * creates a sample project when none is current.
 */
package com.quameren.desktop.di

import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import kotlinx.coroutines.runBlocking
import org.koin.dsl.module

val projectModule = module {
    // Create project database manager
    single { ProjectDatabaseManager() }

    // Project repository; its collaborators are resolved once when the singleton is created
    single<ProjectRepository> {
        val automationStore = get<AutomationStore>()
        val runCoordinator = get<WorkflowRunCoordinator>()
        ProjectRepositoryImpl(
            preferences = get(),
            databaseManager = get(),
            projectGuardFactory = { project ->
                runCoordinator.beginProjectDeletion(project.id)
            },
            deletionAction = {
                automationStore.removeProject(it.id)
            },
        )
    }

    // Provide current project — auto-creates sample project if none exists
    single<Project> {
        val repository = get<ProjectRepository>()

        var currentProject = repository.getCurrentProject()

        if (currentProject == null) {
            println("No current project found, initializing sample project...")
            // runBlocking holds the resolving thread until creation finishes. A failed Result is
            // rethrown as IllegalStateException with the original cause kept.
            runBlocking {
                repository.getOrCreateSampleProject()
            }.exceptionOrNull()?.let { e ->
                throw IllegalStateException("Failed to initialize sample project: ${e.message}", e)
            }

            // The current project is read again rather than taken from the creation result, and
            // null still aborts resolution.
            currentProject = repository.getCurrentProject()
                ?: throw IllegalStateException("Sample project was created but getCurrentProject() returned null")
        }

        println("Providing current project: ${currentProject.name}")
        // Because this is a single, the project returned here stays fixed for the container's
        // lifetime even if the repository's current project changes later.
        currentProject
    }
}
