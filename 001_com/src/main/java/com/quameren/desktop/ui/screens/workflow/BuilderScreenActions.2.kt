package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.workflowAttributes
import com.quameren.desktop.analytics.workflowSummaryAttributes
import com.quameren.desktop.datastore.ProjectStoreChange
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.AutomationQueue
import com.quameren.desktop.domain.usecases.builder.BuilderItem
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunEvent
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.IpekMcpRunTaskSummary
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import kotlinx.coroutines.CoroutineScope

class BuilderScreenActions {
    /**
     * Applies a transform through the repository and, only when it produced a new instance,
     * records analytics, refreshes the tab and logs. Every early return leaves the tab untouched.
     */
    private class UpdateWorkflowLambda(
        val checkExisting: Boolean,
        val presenter: BuilderScreenActions,
        val tabId: String,
        val trackSave: Boolean,
        val mutationStatus: String,
        val mutationLog: String,
        val repository: WorkflowRepository,
        val transform: (Workflow) -> Workflow,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            if (checkExisting) {
                val existing = presenter.stateFlow.value.tabs[tabId]
                // Only checked when requested: edits are dropped while the tab is running.
                if (existing?.isRunning == true) return
            }
            var mutated = false
            val persisted = try {
                repository.updateWorkflow(tabId) { current ->
                    // Only a transform that returns a new instance counts as a change.
                    transform(current).also { mutated = it !== current }
                }
            } catch (error: Throwable) {
                // Falls back to a generic message when the error carries none; nothing is
                // rethrown.
                presenter.showError(error.message ?: "Could not update this workflow.")
                return
            } ?: return
            if (!mutated) return
            if (trackSave) {
                presenter.tracker.track(
                    AnalyticsEvent.WORKFLOW_SAVED,
                    workflowAttributes(persisted) +
                        mapOf(
                            AnalyticsKey.MUTATION_STATUS to mutationStatus,
                            AnalyticsKey.MUTATION_LOG to mutationLog,
                        ),
                )
                presenter.tracker.track(
                    AnalyticsEvent.WORKFLOW_STRUCTURE_CAPTURED,
                    workflowSummaryAttributes(persisted) +
                        mapOf(AnalyticsKey.TRIGGER to "workflow_saved"),
                )
            }
            // The tab takes the persisted workflow rather than the transform result, so it shows
            // what was stored.
            presenter.updateTab(tabId) { tab ->
                withUpdatedWorkflow(presenter, persisted, mutationStatus, tab)
            }
            presenter.logger.info { mutationLog }
        }

        private fun withUpdatedWorkflow(
            presenter: BuilderScreenActions,
            workflow: Workflow,
            status: String,
            tab: WorkflowTabState,
        ): WorkflowTabState {
            // Selection and detail draft are resolved against the new workflow, because the
            // transform may have removed the selected item.
            val selection = presenter.resolveSelection(tab, workflow)
            return tab.copy(
                workflow = workflow,
                executableWorkflow = workflow,
                statusMessage = status,
                selectionTarget = selection.first,
                detailDraft = selection.second,
            )
        }
    }

    private class CoordinatedRunsCollector(val presenter: BuilderScreenActions) {
        suspend fun collectRuns(runs: List<BuilderItem>) {
            presenter.applyCoordinatedRuns(runs)
        }
    }

    private class CoordinatedRunsLauncher(
        val queue: AutomationQueue,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = CoordinatedRunsCollector(presenter)
            queue.runs.collect(collector::collectRuns)
        }
    }

    private class RunEventCollector(val presenter: BuilderScreenActions) {
        suspend fun handleRunEvent(event: CoordinatedRunEvent) {
            val workflowId = event.request.workflowId
            // Events for another project are dropped. While no project is loaded, the project id
            // is compared with null.
            if (event.request.projectId != presenter.stateFlow.value.project?.id) return
            val tab = presenter.stateFlow.value.tabs[workflowId] ?: return
            // A tab with its own active execution job owns its run state, so coordinated queue
            // events are ignored until that job ends.
            if (tab.executionJob?.isActive != true) {
                presenter.applyRunState(
                    workflowId = workflowId,
                    executionState = event.executionState,
                    forceExpandedTimeline = false,
                )
            }
        }
    }

    private class RunEventLauncher(
        val queue: AutomationQueue,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = RunEventCollector(presenter)
            queue.events.collect(collector::handleRunEvent)
        }
    }

    private class McpTaskStateCollector(val presenter: BuilderScreenActions) {
        suspend fun onMcpTasksChanged(tasks: List<IpekMcpRunTaskSummary>) {
            presenter.applyMcpTasks(tasks)
        }
    }

    private class McpTaskStateLauncher(
        val service: IpekMcpRunTaskService,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = McpTaskStateCollector(presenter)
            service.tasksState.collect(collector::onMcpTasksChanged)
        }
    }

    private class McpMutationCollector(val presenter: BuilderScreenActions) {
        suspend fun handleMutation(workflowId: String) {
            val repository = presenter.repository ?: return
            val tab = presenter.stateFlow.value.tabs[workflowId]
            val workflow = repository.findWorkflow(workflowId)
            // An unknown workflow or tab means the local list is out of date, so everything is
            // reloaded.
            if (workflow == null) {
                presenter.reloadAll()
                return
            }
            if (tab == null) {
                presenter.reloadAll()
                return
            }
            // A running tab keeps the workflow it started with. An equal workflow returns early,
            // so the status message is not replaced for no change.
            if (tab.isRunning || tab.executionJob?.isActive == true || workflow == tab.workflow) return
            presenter.updateTab(workflowId) { current ->
                markAsMcpUpdated(workflow, current)
            }
        }

        /**
         * Unlike a local save, selection and detail draft are left as they were.
         */
        private fun markAsMcpUpdated(workflow: Workflow, tab: WorkflowTabState): WorkflowTabState =
            tab.copy(
                workflow = workflow,
                executableWorkflow = workflow,
                statusMessage = "Workflow updated by MCP agent",
            )
    }

    private class McpMutationLauncher(
        val signal: McpWorkflowMutationSignal,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = McpMutationCollector(presenter)
            signal.flow.collect(collector::handleMutation)
        }
    }

    private class ProjectChangeCollector(
        val projectId: String,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun onProjectChanged(event: ProjectStoreChange) {
            // Changes to other projects are ignored, and nothing happens while there is no
            // watcher.
            if (event.projectId == projectId) {
                presenter.watcher?.refresh()
            }
        }
    }
}
