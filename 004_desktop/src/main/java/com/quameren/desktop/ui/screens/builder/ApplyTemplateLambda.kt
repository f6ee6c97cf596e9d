/*
 * Applies a workflow template to the workflow stored under key. It first decodes the template's
 * portable JSON. It then tries to load any worker package versions the artifact store lacks. Next
 * it materializes the template into the stored workflow inside repository.updateWorkflow. On
 * success it records an analytics event and puts the saved workflow and a status message into the
 * selected tab. Decode and apply failures are reported through refreshWorkflow with a message, and
 * cancellation is rethrown.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.catalog.WorkflowMaterializationRequest
import com.quameren.desktop.domain.catalog.TemplateApplyResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class ApplyTemplateLambda(private val repository: com.quameren.desktop.domain.repository.WorkflowRepository, private val key: String, private val viewModel: WorkflowManagerViewModel, private val template: WorkflowTemplate, private val folder: File) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            val portable =
                runCatching {
                    // If decoding fails, the user sees the error message, and nothing is loaded or
                    // written.
                    WorkflowManagerViewModel.getStateJson(viewModel).decodeFromString(
                        com.quameren.desktop.data.marketplace.workflows.PortableWorkflow.serializer(),
                        template.workflowJson
                    )
                }.getOrElse { error ->
                    WorkflowManagerViewModel.refreshWorkflow(viewModel, "Workflow template is unreadable: ${error.message}")
                    return
                }
            for (worker in portable.workers) {
                // A worker with no version is skipped, because no runtime id can be built without
                // one.
                val version = worker.version ?: continue
                val runtimeId = WorkerVersionKey.runtimeId(worker.pluginId, version)
                // A load is attempted only when the artifact store has no entry for this runtime
                // id.
                if (WorkflowManagerViewModel.getArtifactStore(viewModel).findByRuntimeId(runtimeId) == null) {
                    // Best effort: a worker that fails to load does not stop the template from being applied
                    runCatching {
                        WorkflowManagerViewModel.getWorkerPluginManager(viewModel).loadPackageVersion(worker.pluginId, version)
                    }
                }
            }
            // This holder is needed because the updateWorkflow lambda must return only the
            // workflow, so the full import result is captured here from inside the closure.
            val ref = object {
                var element: TemplateApplyResult? = null
            }
            // If updateWorkflow returns null, the method ends here and shows no status message.
            val saved = repository.updateWorkflow(key) { workflow ->
                val result = WorkflowImporter().importWorkflow(
                    WorkflowMaterializationRequest(
                        portable = portable,
                        added = workflow,
                        componentVersion = null,
                        workflowDirectory = folder,
                        canvasPosition = WorkflowManagerViewModel.getCanvasPositions(viewModel)[key],
                        pinnedRefs = { artifacts ->
                            repository.pinnedArtifacts(artifacts).map { it.toRef() }.toSet()
                        }
                    )
                )
                ref.element = result
                result.workflow
            } ?: return
            // The holder stays null if the update lambda never ran, and then nothing more happens.
            val result = ref.element ?: return
            if (!result.isSuccess) {
                // Only the first error is shown to the user.
                WorkflowManagerViewModel.refreshWorkflow(viewModel, result.errors.first())
                return
            }
            WorkflowManagerViewModel.getAnalytics2(viewModel).track(
                com.quameren.desktop.analytics.AnalyticsEvent.TEMPLATE_APPLIED,
                WorkflowManagerViewModel.getRunInputs(viewModel) +
                    mapOf(
                        com.quameren.desktop.analytics.AnalyticsKey.TEMPLATE_ID.of(template.id),
                        com.quameren.desktop.analytics.AnalyticsKey.TEMPLATE_SURFACE.of("workflow_template"),
                        com.quameren.desktop.analytics.AnalyticsKey.WORKER_COUNT.of(result.workers.size)
                    )
            )
            // Warnings ["a", "b"] give " (a)", and no warnings give an empty suffix.
            val warning = result.warnings.firstOrNull()?.let { " ($it)" }.orEmpty()
            WorkflowManagerViewModel.withSelectedWorkflow(viewModel, key) {
                // The saved workflow becomes both the editable and the executable workflow of the
                // tab.
                it.copy(workflow = saved, executableWorkflow = saved, statusMessage = "Added workflow template \"${template.templateName}\"$warning")
            }
        } catch (error: CancellationException) {
            // Rethrowing stops coroutine cancellation from being logged and shown as a failure by
            // the generic handler below.
            throw error
        } catch (error: Exception) {
            WorkflowManagerViewModel.getLogger(viewModel).error(error) { "Failed to apply workflow template" }
            WorkflowManagerViewModel.refreshWorkflow(viewModel, "Couldn't add the workflow template: ${error.message}")
        }
    }
}
