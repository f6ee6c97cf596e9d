/*
 * Adds a worker built from a saved template to one workflow and reports the outcome through the
 * builder's status message, logger and analytics tracker. runInScope first makes sure a versioned
 * worker's plugin package is loaded. It then decodes the template's stored config and, inside one
 * repository update, appends a worker through the workflow's own addWorker and swaps that new
 * entry for an instance carrying the template's config, names, version and schema hash. The
 * updated workflow is then pushed into screen state with a fresh idle worker state, and any
 * non-cancellation exception is logged, tracked, reported and shown.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.workerInstanceAttributes
import com.quameren.desktop.analytics.workflowAttributes
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.ui.screens.builder.components.WorkerUiState
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs for one add-from-template operation and keeps no mutable state of its own.
 */
class AddWorkerFromTemplateCoroutine(
    private val repository: WorkflowRepository,
    private val workflowId: String,
    private val template: WorkerTemplate,
    private val actions: BuilderScreenActions,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        // Ensure the worker's version plugin is loaded before instantiation.
        try {
            // Only versioned templates whose worker is not yet registered load their plugin package.
            val parsedVersion = WorkerVersionKey.parseRuntimeId(template.workerTypeId)
            if (parsedVersion != null && actions.workerRegistry.find(template.workerTypeId) == null) {
                // Success and AlreadyLoaded both fall through, while Failure and IncompatibleSdk
                // set a status message and return before the repository is touched, so no worker
                // is added.
                when (val result = actions.pluginManager.loadPackageVersion(parsedVersion.pluginId, parsedVersion.versionNumber)) {
                    is WorkerPluginLoadResult.Success,
                    is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                    is WorkerPluginLoadResult.Failure -> {
                        actions.setStatusMessage("Failed to load ${parsedVersion.pluginId} ${parsedVersion.label}: ${result.message}")
                        return
                    }
                    is WorkerPluginLoadResult.IncompatibleSdk -> {
                        actions.setStatusMessage(
                            "Worker ${parsedVersion.pluginId} ${parsedVersion.label} requires SDK " +
                                "${result.requiredSdk}, but Kestrava provides ${result.currentSdk}."
                        )
                        return
                    }
                }
            }

            // Decoding runs before the update, so malformed config JSON throws into the generic
            // catch below without the repository ever being called.
            val parsedConfig = actions.json.decodeFromString<WorkerConfig>(template.configJson)
            // Assigned inside the update lambda so the instance built there can feed the UI state
            // and analytics after the update returns.
            lateinit var createdInstance: WorkerInstance
            // A null result ends the run quietly, with no status message, state change or
            // analytics event.
            val updated = repository.updateWorkflow(workflowId) { currentWorkflow ->
                val withWorker = currentWorkflow.addWorker(
                    template.workerTypeId,
                    actions.workerRegistry,
                    false,
                    idGenerator = actions.idGenerator,
                )
                // The code relies on addWorker appending the new worker last; its generated id is
                // kept so canvas items created for it still match.
                val addedInstance = withWorker.workers.last()
                // Resolve the template's output folder name against the existing workers.
                val inheritedConfig = parsedConfig.copy(
                    outputFolderName = OutputFolders.resolve(
                        parsedConfig.outputFolderName,
                        addedInstance.config.outputFolderName,
                        currentWorkflow.workers,
                    ),
                )
                // For schemas, a template workerVersion of 3 gives the map {"v3" to
                // inheritedConfig}, and a null version gives an empty map.
                createdInstance = WorkerInstance(
                    id = addedInstance.id,
                    workerId = template.workerTypeId,
                    config = inheritedConfig,
                    displayName = template.displayName,
                    workerPluginId = template.workerPluginId,
                    workerVersion = template.workerVersion,
                    configSchemaHash = template.schemaHash,
                    schemas = template.workerVersion?.let { mapOf("v$it" to inheritedConfig) }.orEmpty(),
                )
                // Swapping the last entry instead of appending keeps the net growth at one worker.
                // Canvas items with the new id take the template display name, or
                // effectiveDisplayName when that name is null.
                withWorker.copy(
                    workers = withWorker.workers.dropLast(1) + createdInstance,
                    canvasItems = withWorker.canvasItems.map { item ->
                        if (item.workerId == createdInstance.id)
                            item.copy(displayName = createdInstance.displayName ?: createdInstance.effectiveDisplayName)
                        else item
                    },
                    updatedAt = System.currentTimeMillis(),
                )
            } ?: return
            // The new worker starts IDLE with one log line, and its input files are computed
            // against the updated workflow rather than the old one.
            val workerState = WorkerUiState(
                createdInstance.id,
                WorkerStatus.IDLE,
                listOf("Worker created from template: ${template.templateName}"),
                actions.inputFilesFor(createdInstance, updated),
            )
            // Both workflow and executableWorkflow take the same updated value; existing worker
            // states are kept and the new id's entry is added.
            actions.updateWorkflowState(workflowId) { currentState ->
                currentState.copy(
                    workflow = updated,
                    executableWorkflow = updated,
                    workerStates = currentState.workerStates + (createdInstance.id to workerState),
                    statusMessage = "Added worker from template: ${template.templateName}",
                )
            }
            actions.tracker.track(AnalyticsEvent.TEMPLATE_APPLIED, mapOf(AnalyticsKey.TEMPLATE_ID.withValue(template.id), AnalyticsKey.TEMPLATE_SURFACE.withValue("saved_worker_template")) + workflowAttributes(updated) + workerInstanceAttributes(createdInstance))
            actions.logger.info { "Added worker from template: ${template.templateName}" }
        } catch (e: CancellationException) {
            // Rethrown before the general catch because CancellationException is itself an
            // Exception and would otherwise be treated as a template failure.
            throw e
        } catch (e: Exception) {
            actions.logger.error(e) { "Failed to add worker from template" }

            // One attribute map feeds both the tracked event and the error report, so the two
            // always carry matching context.
            val attributes = mapOf(
                AnalyticsKey.SCREEN.withValue("workflow_manager"),
                AnalyticsKey.ERROR_CATEGORY.withValue("template_apply"),
                AnalyticsKey.ERROR_TYPE.withValue(e::class.simpleName),
                AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue(e.message),
            )

            actions.tracker.track(
                AnalyticsEvent.ERROR_REPORTED,
                attributes,
            )

            actions.tracker.reportError(
                throwable = e,
                attributes = attributes,
                name = AnalyticsEvent.ERROR_REPORTED,
            )
            // The raw exception message goes to the user, so a null message shows as "null".
            actions.setStatusMessage("Failed to add worker from template: ${e.message}")
        }
    }
}
