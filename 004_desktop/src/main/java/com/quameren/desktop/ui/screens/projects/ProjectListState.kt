package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.domain.models.Project

/**
 * State of the project list screen, written only by [ProjectListViewModel].
 */
data class ProjectListState(
    val projects: List<Project> = emptyList(),
    val selectedProjectId: String? = null,
    val highlightedProjectId: String? = null,
    val isBusy: Boolean = false,
    val isCreateDialogOpen: Boolean = false,
    val newProjectName: String = "",
    val destinationPath: String = defaultExportPath(),
    val nameError: String? = null,
    val pathError: String? = null,
    val error: String? = null,
    val pendingInPlaceInitPath: String? = null,
    val isCleanupDialogOpen: Boolean = false,
    val cleanupSettings: Boolean = true,
    val cleanupInstalledPlugins: Boolean = false,
    val cleanupPluginSources: Boolean = false,
    val isCleaning: Boolean = false
)
