package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.projects.ProjectListViewModel
import com.quameren.desktop.ui.screens.projects.showProjectList
import org.koin.compose.koinInject

/**
 * Chooses between the project list and the builder workspace based on the builder view model's
 * current project. Both view models default to Koin-injected instances.
 */
@Composable
fun BuilderNavigationScreen(
    projectListViewModel: ProjectListViewModel = koinInject(),
    builderViewModel: WorkflowManagerViewModel = koinInject(),
    onProjectChanged: () -> Unit = {},
    onOpenWorkerInBuilder: (String) -> Unit = {},
    onOpenLibrary: () -> Unit = {},
    onOpenFlowControls: () -> Unit = {},
    onViewWorkerInLibrary: (String) -> Unit = {},
    requestedWorkflowPanelPage: DesignerUiState? = null,
    onRequestedWorkflowPanelPageConsumed: () -> Unit = {}
) {
    // Collected here so the selection callback gets the latest project list state when a project
    // id comes back.
    val projectListState by projectListViewModel.state.collectAsState()
    val sidebarState by builderViewModel.summaryState.collectAsState()
    // Without an open project the project list is shown first
    if (sidebarState.currentProject == null) {
        showProjectList(
            viewModel = projectListViewModel,
            onBack = { projectId -> selectProjectById(builderViewModel, onProjectChanged, projectListState, projectId) },
        )
        // The early return keeps BuilderWorkspace from composing while no project is open.
        return
    }
    BuilderWorkspace(
        onOpenWorkerInBuilder = onOpenWorkerInBuilder,
        onOpenLibrary = onOpenLibrary,
        onOpenFlowControls = onOpenFlowControls,
        onViewWorkerInLibrary = onViewWorkerInLibrary,
        requestedWorkflowPanelPage = requestedWorkflowPanelPage,
        onRequestedWorkflowPanelPageConsumed = onRequestedWorkflowPanelPageConsumed,
        builderViewModel = builderViewModel,
    )
}
