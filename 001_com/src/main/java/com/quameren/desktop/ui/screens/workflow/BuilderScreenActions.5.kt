package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.workerInstanceAttributes
import com.quameren.desktop.analytics.workflowAttributes
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.ui.screens.workflow.WorkflowScreenState.WorkerUiState
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Diagonal offset between consecutive dropped items placed on the canvas.
private const val CANVAS_STACK_OFFSET_PX = 28f

private class WorkerLoader(
    private val runtimeId: String,
    private val screen: BuilderScreenActions,
    private val workflow: Workflow,
    private val workflowRepository: WorkflowRepository,
    private val workflowId: String,
    private val surface: String,
) {
    suspend fun runSuspend() {
        val key = WorkerVersionKey.parseRuntimeId(runtimeId)
        // The plugin is loaded only when the runtime id parses to a version key and that version
        // is not already in the catalog. Ids that do not parse skip loading and go straight to
        // being added.
        if (key != null && screen.workerCatalog().findLoaded(runtimeId) == null) {
            when (val result = screen.pluginManager().loadPackageVersion(key.pluginId, key.versionNumber)) {
                is WorkerPluginLoadResult.Success -> Unit
                is WorkerPluginLoadResult.Failure -> {
                    screen.showError(
                        "Failed to load ${key.pluginId} ${key.label}: ${result.message}",
                    )
                    val errorAttributes =
                        workflowAttributes(workflow) +
                            mapOf(
                                AnalyticsKey.SCREEN.pair("workflow_manager"),
                                AnalyticsKey.ERROR_CATEGORY.pair("worker_load"),
                                AnalyticsKey.WORKER_TYPE_ID.pair(runtimeId),
                                AnalyticsKey.ERROR_TYPE.pair(result.error::class.simpleName),
                                AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(result.message),
                            )
                    // The same attributes go out twice, once as a tracked event and once alongside
                    // the exception in an error report.
                    screen.tracker().track(
                        AnalyticsEvent.ERROR_REPORTED,
                        errorAttributes,
                    )
                    screen.tracker().trackError(
                        exception = result.error,
                        attributes = errorAttributes,
                        event = AnalyticsEvent.ERROR_REPORTED,
                    )
                    // A failed load returns before the workflow is touched, so no worker instance
                    // is added.
                    return
                }

                is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                is WorkerPluginLoadResult.IncompatibleSdk -> {
                    screen.showError(
                        "Worker ${key.pluginId} ${key.label} requires SDK ${result.requiredSdk}, " +
                            "but Nimbra provides ${result.currentSdk}.",
                    )
                    // An SDK mismatch is shown to the user but not reported to analytics, and no
                    // worker is added.
                    return
                }
            }
        }

        // A null result from the repository ends the add here, with no tab update, tracking or
        // log.
        val updatedWorkflow =
            workflowRepository.updateWorkflow(workflowId) { currentWorkflow ->
                addWorkerToWorkflow(runtimeId, screen, currentWorkflow)
            } ?: return
        // This relies on the newly added worker being the last entry in workers.
        val worker = updatedWorkflow.workers.last()
        val workerState =
            WorkflowScreenState.WorkerUiState(
                instanceId = worker.id,
                status = WorkerStatus.IDLE,
                logs = listOf("Worker initialized"),
                inputSummary = screen.workerInputSummary(worker, updatedWorkflow),
            )
        // The updated workflow becomes both the edited and the executable workflow of the tab.
        screen.updateTab(workflowId) { tab ->
            withInstanceAdded(updatedWorkflow, updatedWorkflow, worker, workerState, tab)
        }
        screen.tracker().track(
            AnalyticsEvent.WORKER_ADDED,
            workflowAttributes(updatedWorkflow) +
                workerInstanceAttributes(worker) +
                mapOf(AnalyticsKey.ADD_SURFACE.pair(surface)),
        )
        screen.logger().info { describeUnconnectedWorker(worker, runtimeId) }
    }

    private fun addWorkerToWorkflow(
        typeId: String,
        screen: BuilderScreenActions,
        workflow: Workflow,
    ): Workflow {
        return workflow.addWorker(typeId, screen.workerCatalog(), false, screen.workerDefaults())
    }

    private fun withInstanceAdded(
        workflow: Workflow,
        executableWorkflow: Workflow,
        instance: WorkerInstance,
        workerState: WorkerUiState,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        return tab.copy(
            workflow = workflow,
            executableWorkflow = executableWorkflow,
            workerStates = tab.workerStates + (instance.id to workerState),
            statusMessage = "Worker added: ${instance.effectiveDisplayName}",
        )
    }

    private fun describeUnconnectedWorker(
        instance: WorkerInstance,
        typeId: String,
    ): Any {
        return "Added unconnected worker: ${instance.id} ($typeId)"
    }
}

private class DroppedFilesImporter(
    private val path: String,
    private val screen: BuilderScreenActions,
    private val files: List<String>,
    private val x: Float?,
    private val y: Float?,
) {
    suspend fun runSuspend() {
        val workflowsDirectory = File(path)
        val droppedSources =
            withContext(Dispatchers.IO) {
                FileItemReader(files, screen, workflowsDirectory).runSuspend()
            }

        // When nothing readable was dropped, nothing is announced and the workflow is left
        // unchanged.
        if (droppedSources.isEmpty()) {
            return
        }

        if (droppedSources.any { it.isReady() }) {
            screen.presenterState().refresh()
        }
        // The canvas center is read once, so every item in this drop is offset from the same base.
        val basePosition = screen.canvasCenter()
        screen.announce(
            true,
            if (droppedSources.size == 1) {
                "Added to canvas"
            } else {
                "Added ${droppedSources.size} items to canvas"
            },
            "Added ${droppedSources.size} dropped source(s) to canvas",
        ) { workflow ->
            addItemsToWorkflow(droppedSources, x, y, basePosition, workflow)
        }
    }

    private fun addItemsToWorkflow(
        droppedSources: List<DroppedSource>,
        x: Float?,
        y: Float?,
        basePosition: CanvasPosition?,
        workflow: Workflow,
    ): Workflow {
        val updated =
            droppedSources.foldIndexed(workflow) { index, currentWorkflow, source ->
                val explicitPosition = if (x != null && y != null) CanvasPosition(x, y) else basePosition
                // Each item is shifted diagonally by its index. For example, a base of (100, 50)
                // puts the third item (index 2) at (156, 106).
                val itemPosition =
                    explicitPosition?.let { position ->
                        CanvasPosition(
                            x = position.x + index * CANVAS_STACK_OFFSET_PX,
                            y = position.y + index * CANVAS_STACK_OFFSET_PX,
                        )
                    }
                currentWorkflow.addCanvasItem(
                    kind =
                        if (source.isFolder()) {
                            CanvasItemKind.STATIC_FOLDER
                        } else {
                            CanvasItemKind.STATIC_FILE
                        },
                    payload = source.path(),
                    position = itemPosition,
                )
            }
        return updated
    }

    private class FileItemReader(
        private val files: List<String>,
        private val screen: BuilderScreenActions,
        private val file: File,
    ) {
        /**
         * Sources that readDroppedSource returns null for are dropped, so counts below cover only
         * readable items.
         */
        fun runSuspend() = files.mapNotNull { sourcePath -> screen.readDroppedSource(File(sourcePath), file) }
    }
}
