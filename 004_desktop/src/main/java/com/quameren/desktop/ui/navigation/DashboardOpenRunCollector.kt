package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardOpenRunRequest
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens the run a dashboard asks for (a run link in Run health, an `OpenRun` action step) on the
 * Workflows route: its workflow's tab, with the run on the canvas. The workflow manager first follows
 * the project open in the app (the dashboard's), as the Project DB route does.
 */
internal class DashboardOpenRunCollector(
    private val viewModel: WorkflowManagerViewModel,
    private val screenState: MutableState<AppScreen>,
    private val designerSection: MutableState<DesignerUiState?>,
    private val projectRepository: ProjectRepository,
) : FlowCollector<DashboardOpenRunRequest> {
    override suspend fun emit(value: DashboardOpenRunRequest) {
        projectRepository.getCurrentProject()?.takeIf { it.id != viewModel.summaryState.value.currentProject?.id }?.let { project ->
            viewModel.loadProject(project)
            withTimeoutOrNull(30_000) { viewModel.summaryState.first { it.currentProject?.id == project.id && !it.workflowsLoading } }
        }
        designerSection.value = DesignerUiState.CANVAS
        coroutineScope { OpenWorkflowManagerAction(viewModel, value.workflowId, "dashboard", screenState).runSuspend(this) }
        viewModel.selectCanvasRun(value.runId)
    }
}
