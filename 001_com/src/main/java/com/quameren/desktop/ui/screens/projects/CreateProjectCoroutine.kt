/*
 * Creates an unlisted project through the view model's repository, then logs, records analytics
 * and updates the shared UI state according to the outcome. On success it selects the new project,
 * closes the create dialog, clears the typed name and any error. On failure it reports the same
 * error properties through both track and trackError, and stores a message built by errorMessage.
 * Both branches clear isCreatingProject.
 */
package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.flow.update

internal class CreateProjectCoroutine(
    private val viewModel: ProjectListViewModel,
    private val name: String,
    private val path: String,
) {
    suspend fun runSuspend() {
        viewModel.repository.createUnlistedProject(
            name = name,
            workflowFolderPath = path,
        ).onSuccess { project ->
            viewModel.logger.info { createdMessage(project) }
            viewModel.analytics.track(
                AnalyticsEvent.PROJECT_CREATED,
                mapOf(
                    AnalyticsKey.PROJECT_ID to project.id,
                    AnalyticsKey.PROJECT_NAME to project.name
                )
            )
            // The update copies the current state rather than replacing it, so fields not listed
            // here are kept.
            viewModel.uiState.update {
                it.copy(
                    isCreatingProject = false,
                    selectedProjectId = project.id,
                    showCreateDialog = false,
                    newProjectName = "",
                    error = null
                )
            }
        }.onFailure { e ->
            viewModel.logger.error(e) { failureMessage() }
            // REASON is null when the exception has no cause, and ERROR_TYPE is the exception's
            // simple class name.
            val eventProps = mapOf<String, Any?>(
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.ERROR_CATEGORY to "project_create",
                AnalyticsKey.ERROR_TYPE to e::class.simpleName,
                AnalyticsKey.REASON to e.cause?.let { it::class.simpleName },
                AnalyticsKey.ERROR_MESSAGE_SANITIZED to e.message,
            )
            viewModel.analytics.track(
                AnalyticsEvent.ERROR_REPORTED,
                eventProps,
            )
            viewModel.analytics.trackError(
                throwable = e,
                context = eventProps,
                eventName = AnalyticsEvent.ERROR_REPORTED,
            )
            // Only the flag and error change here, so showCreateDialog and newProjectName keep
            // their values and the dialog shows the error over the typed name.
            viewModel.uiState.update {
                it.copy(
                    isCreatingProject = false,
                    error = errorMessage(e)
                )
            }
        }
    }

    private fun createdMessage(project: Project): String =
        "Created project: ${project.name}"

    private fun failureMessage(): String =
        "Failed to create project"
}
