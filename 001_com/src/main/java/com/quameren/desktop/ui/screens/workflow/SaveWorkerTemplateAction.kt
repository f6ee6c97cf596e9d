/*
 * Turns a worker instance into a named worker template, stores it, then reports it to analytics
 * and the log. Saving comes first, so an exception from saveWorkerTemplate skips tracking and
 * logging.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.preferences.WorkerTemplateRepository
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.encodeToString

internal class SaveWorkerTemplateAction(
    private val label: String,
    private val instance: WorkerInstance,
    private val owner: BuilderScreenActions,
    private val workerTemplates: WorkerTemplateRepository,
) {
    suspend fun runSuspend() {
        // Copies the instance's type, plugin, version and schema hash as they are. The config is
        // encoded with the owner's Json as the WorkerConfig type, and label becomes templateName.
        val template = WorkerTemplate(
            templateName = label,
            workerTypeId = instance.workerTypeId,
            displayName = instance.displayName,
            configJson = owner.json.encodeToString<WorkerConfig>(instance.config),
            workerPluginId = instance.workerPluginId,
            workerVersion = instance.workerVersion,
            schemaHash = instance.schemaHash,
        )
        workerTemplates.saveWorkerTemplate(template)
        // template.id is not set here, so it comes from WorkerTemplate itself. The display name
        // sent is effectiveDisplayName, while the stored template keeps displayName.
        owner.tracker.track(
            AnalyticsEvent.TEMPLATE_CREATED,
            mapOf(
                AnalyticsKey.TEMPLATE_ID.pair(template.id),
                AnalyticsKey.TEMPLATE_SURFACE.pair("saved_worker_template"),
                AnalyticsKey.WORKER_TYPE_ID.pair(instance.workerTypeId),
                AnalyticsKey.WORKER_DISPLAY_NAME.pair(instance.effectiveDisplayName),
            ),
        )
        // Logs only the template name, not its id or worker type.
        owner.logger.info { savedTemplateMessage(template) }
    }

    private fun savedTemplateMessage(template: WorkerTemplate) = "Saved template: ${template.templateName}"
}
