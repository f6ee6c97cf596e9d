/*
 * Routes a selected plan link to the screen that shows it, chosen by the link kind. Each handler
 * first checks that the target exists. For dashboards and workers it also checks that the builder
 * and the workflow manager show the same project. It then writes the Compose states that select
 * the item before switching appScreen. The returned Boolean tells the caller whether navigation
 * happened, and false leaves every state untouched.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardCatalogStore as DashboardRepository
import com.quameren.desktop.plan.ProjectDocumentLink as PlanItem
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.builder.BuilderUiState
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlanItemSelectionHandler(
    private val workflowManager: WorkflowManagerViewModel,
    private val workerPluginManager: WorkerPluginPackageManager,
    private val designerSection: MutableState<DesignerUiState?>,
    private val appScreen: MutableState<AppScreen>,
    private val dashboardRepository: DashboardRepository,
    private val builderState: State<BuilderUiState>,
    private val dashboardItems: MutableState<List<DashboardDescriptor>>,
    private val dashboardId: MutableState<String?>,
    private val libraryName: MutableState<String?>
) {
    suspend fun handlePlanItem(planItem: PlanItem): Boolean {
        return when (planItem.kind) {
            PlanItem.LinkKind.WORKFLOW -> handleWorkflowItem(planItem)
            PlanItem.LinkKind.DASHBOARD -> handleDashboardItem(planItem)
            PlanItem.LinkKind.WORKER -> handleWorkerItem(planItem)
            // Recordings have no target screen here, so selecting one never navigates.
            PlanItem.LinkKind.RECORDING -> false
        }
    }

    private suspend fun handleWorkflowItem(planItem: PlanItem): Boolean {
        // Only ids already open as tabs in the workflow manager can be opened, and any other
        // workflow id returns false.
        val canOpen = workflowManager.summaryState.value.workflowTabs.containsKey(planItem.id)
        if (canOpen) {
            workflowManager.removeControl(planItem.id)
            designerSection.value = DesignerUiState.CANVAS
            appScreen.value = AppScreen.WorkflowManager
        }
        return canOpen
    }

    private suspend fun handleDashboardItem(planItem: PlanItem): Boolean {
        // The tabs' list (Run health included) is kept so the dashboard screen gets the same
        // dashboards that were just checked.
        val dashboards = withContext(Dispatchers.IO) {
            dashboardRepository.listVisibleDashboards()
        }
        // Only open the item when it belongs to the project shown in the workflow manager.
        val canOpen = dashboards.any { it.id == planItem.id } &&
            builderState.value.currentProject?.id == workflowManager.summaryState.value.currentProject?.id
        if (canOpen) {
            // The list and id are set before appScreen, so both are in place when the screen value
            // changes.
            dashboardItems.value = dashboards
            dashboardId.value = planItem.id
            appScreen.value = AppScreen.Dashboard
        }
        return canOpen
    }

    private suspend fun handleWorkerItem(planItem: PlanItem): Boolean {
        // As with dashboards, the project ids are compared as nullable values, so the check passes
        // when neither state has a current project.
        val canOpen = workerPluginManager.getPackage(planItem.id) != null &&
            builderState.value.currentProject?.id == workflowManager.summaryState.value.currentProject?.id
        if (canOpen) {
            // The plan item id is stored as libraryName, the same id that getPackage was queried
            // with.
            libraryName.value = planItem.id
            appScreen.value = AppScreen.Library
        }
        return canOpen
    }
}
