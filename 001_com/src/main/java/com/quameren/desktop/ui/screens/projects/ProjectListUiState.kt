/*
 * Holds the project list screen's state as an immutable value: the loaded projects, the
 * new-project form with its field errors, and the cleanup dialog's options and progress.
 */
package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.domain.models.Project

/**
 * UI state for the project list screen.
 */
data class ProjectListUiState(
    val projects: List<Project> = emptyList(),
    val selectedProjectId: String? = null,
    val workflowCounts: Map<String, Int> = emptyMap(),
    val isCreatingProject: Boolean = false,
    val newProjectName: String = "",
    val newProjectPath: String = defaultExportPath(),
    val newProjectNameError: String? = null,
    val newProjectPathError: String? = null,
    val error: String? = null,
    val inPlaceInitOfferPath: String? = null,
    val openProjectRequestId: String? = null,
    val isLoading: Boolean = true,
    val showCleanupDialog: Boolean = false,
    val cleanupSettings: Boolean = true,
    val cleanupInstalledPlugins: Boolean = false,
    val cleanupPluginSources: Boolean = false,
    val isCleaningUp: Boolean = false
) {
    /**
     * Creation needs a name with non-whitespace text, no name or path error, and finished loading;
     * since isLoading starts true, a default state keeps creation disabled.
     */
    val isCreateEnabled: Boolean
        get() = newProjectName.isNotBlank() &&
            newProjectNameError == null &&
            newProjectPathError == null &&
            !isLoading
}
