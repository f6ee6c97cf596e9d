/*
 * Exports the tab's workflow into a portable package file and builds a workflow template from it.
 * It stores the template, tracks it, and then sets a status message on the tab. An export error
 * stops the flow before anything is stored.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.data.marketplace.workflows.ExportTarget
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.WorkflowExportOptions
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.preferences.TemplateRepository
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

internal class SaveWorkflowTemplateAction(
    private val owner: BuilderScreenActions,
    private val state: WorkflowTabState,
    private val file: File,
    private val clearLocalCredentials: Boolean,
    private val templateId: String?,
    private val templateName: String,
    private val category: String,
    private val templateRepo: TemplateRepository,
    private val key: String,
) {
    suspend fun runSuspend() {
        // The package is written to file with the LOCAL_TEMPLATE target. clearLocalCredentials is
        // passed through to the exporter's options.
        val exportResult = WorkflowPackageExporter(owner.registry).exportPackage(
            workflow = state.workflow,
            target = ExportTarget.LOCAL_TEMPLATE,
            outputFile = file,
            options = WorkflowExportOptions(clearLocalCredentials = clearLocalCredentials),
        )
        // Only the first error is shown to the user, even when the export reports several.
        if (!exportResult.hasNoErrors()) {
            owner.reportError("Couldn't save the workflow template: ${exportResult.errors.first()}")
            return
        }
        val portable = exportResult.portable
        // With a null templateId a fresh random UUID is used; otherwise the given id is kept.
        val id = templateId ?: UUID.randomUUID().toString()
        // The workflow body is encoded with portableJson, while the dependency list is encoded
        // with the ordinary json instance.
        val template = WorkflowTemplate(
            id = id,
            templateName = templateName,
            category = category,
            workflowJson = owner.portableJson.encodeToString(PortableWorkflow.serializer(), portable),
            workerCount = portable.workers.size,
            connectionCount = portable.connections.size,
            requiredWorkersJson = owner.json.encodeToString(ListSerializer(WorkflowPackageWorkerDependency.serializer()), portable.workers.map {
                WorkflowPackageWorkerDependency(
                    workerPluginId = it.pluginId,
                    workerVersion = it.version ?: 0,
                    schemaHash = it.schemaHash,
                    displayName = it.displayName.orEmpty(),
                )
            }),
        )
        templateRepo.saveTemplate(template)
        // On duplicate keys, the template entries override baseAttributes because the right-hand
        // map of + wins.
        owner.tracker.track(AnalyticsEvent.TEMPLATE_CREATED, owner.baseAttributes + mapOf(AnalyticsKey.TEMPLATE_ID.pair(template.id), AnalyticsKey.TEMPLATE_SURFACE.pair("workflow_template"), AnalyticsKey.WORKER_COUNT.pair(portable.workers.size)))
        // Only the first warning is shown. For example, warning "w" with name "T" gives: Saved
        // workflow template "T" (w). With no warnings the suffix is empty.
        val warningSuffix = exportResult.warnings.firstOrNull()?.let { " ($it)" }.orEmpty()
        // State is updated under key, which may differ from the workflow's id.
        owner.updateState(key) { current -> buildTemplateLogEntry(templateName, warningSuffix, current) }
    }

    private fun buildTemplateLogEntry(name: String, suffix: String, state: WorkflowTabState): WorkflowTabState =
        state.copy(statusMessage = "Saved workflow template \"$name\"$suffix")
}
