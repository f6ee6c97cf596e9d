/*
 * Applies a stored workflow template to an open workflow tab. The template JSON is decoded,
 * missing pinned worker versions are loaded, and the template is materialized into the current
 * workflow inside the repository's update callback. Failures go to the status message. On success
 * the apply is tracked in analytics and the updated workflow is written into the tab state with a
 * note.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.domain.marketplace.ImportOptions
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationRequest
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationResult
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Implements the workflow-template apply callback. */
internal class ApplyWorkflowTemplateLambda(private val repository: WorkflowRepository, private val workflowId: String, private val actions: BuilderScreenActions, private val template: WorkflowTemplate, private val file: File) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            // Any decoding failure is caught here, so a malformed template ends with the
            // unreadable message before any worker loads or the workflow changes.
            val portable = try {
                actions.json.decodeFromString(PortableWorkflow.serializer(), template.workflowJson)
            } catch (error: Throwable) {
                actions.setStatusMessage("Workflow template is unreadable: ${error.message}")
                return
            }
            // Load any pinned worker versions that are not registered yet; failures are ignored.
            for (worker in portable.workers) {
                val version = worker.version ?: continue
                // The runtime id combines plugin id and version, so a different registered version
                // of the same plugin does not count as present.
                val runtimeId = WorkerVersionKey.runtimeId(worker.pluginId, version)
                if (actions.pluginRegistry.lookup(runtimeId) == null) {
                    runCatching { actions.pluginManager.loadPackageVersion(worker.pluginId, version) }
                }
            }
            // The update lambda can only return a Workflow, so the materialization result leaves
            // it through this variable; if it stays null, the apply ends silently.
            var result: WorkflowMaterializationResult? = null
            // A null from updateWorkflow also ends the apply without a status message.
            val updatedWorkflow: Workflow = repository.updateWorkflow(workflowId) { current: Workflow -> buildWorkflow(portable, file, actions, workflowId, repository, current) { result = it } } ?: return
            
            val materialized: WorkflowMaterializationResult = result ?: return

            if (!materialized.isSuccessful) {
                actions.setStatusMessage(materialized.errors.first())
                return
            }
            
            actions.analytics.track(AnalyticsEvent.TEMPLATE_APPLIED,
                actions.baseProperties + mapOf(
                    AnalyticsKey.TEMPLATE_ID.withValue(template.id),
                    AnalyticsKey.TEMPLATE_SURFACE.withValue("workflow_template"),
                    AnalyticsKey.WORKER_COUNT.withValue(materialized.addedWorkerIds.size),
                ),
            )
            
            // Only the first warning is kept: warning w becomes " (w)", and no warnings give an
            // empty suffix.
            val warningSuffix = materialized.warnings.firstOrNull()
                ?.let { " ($it)" }
                .orEmpty()
                
            // Both the displayed and the executable workflow are replaced with the updated one.
            actions.updateTabState(workflowId) { previous: WorkflowTabState ->
                appendTemplateNote(updatedWorkflow, warningSuffix, previous)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being logged and
            // reported by the next catch.
            throw error
        } catch (error: Exception) {
            actions.logger.error(error) { failureMessage() }
            actions.setStatusMessage("Couldn't add the workflow template: ${error.message}")
        }
    }

    /**
     * Materializes against the current workflow with the project file as root and this workflow's
     * stored canvas position as viewport center, passing the result to onResult before returning
     * its workflow.
     */
    private fun buildWorkflow(workflow: PortableWorkflow, file: File, actions: BuilderScreenActions, workflowId: String, repository: WorkflowRepository, current: Workflow, onResult: (WorkflowMaterializationResult) -> Unit): Workflow {
        val result = ImportOptions().materialize(
            request = WorkflowMaterializationRequest(
                portable = workflow,
                current = current,
                sampleRoot = null,
                projectRoot = file,
                viewportCenter = actions.canvasPositions[workflowId],
                resolvePinnedRefs = { refs: List<PinnedArtifact> -> collectPinnedRefs(repository, refs) },
            ),
        )
        onResult(result)
        return result.workflow
    }

    /**
     * Resolves artifacts through the repository and returns their refs as a set, so duplicates
     * collapse.
     */
    private fun collectPinnedRefs(repository: WorkflowRepository, artifacts: List<PinnedArtifact>) =
        repository.resolvePinnedArtifacts(artifacts).map { it.toRef() }.toSet()

    /**
     * For template Demo and note " (w)", the status reads Added workflow template "Demo" (w).
     */
    private fun appendTemplateNote(workflow: Workflow, note: String, state: WorkflowTabState): WorkflowTabState =
        state.copy(workflow = workflow, executableWorkflow = workflow, statusMessage = "Added workflow template \"${template.templateName}\"$note")

    private fun failureMessage(): String = "Failed to apply workflow template"

}
