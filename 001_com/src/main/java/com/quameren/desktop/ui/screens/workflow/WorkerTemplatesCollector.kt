/*
 * Writes each emitted worker template list into shared screen state, replacing the previous list
 * as a whole, then logs how many templates arrived. An empty list clears the stored templates.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkerTemplate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WorkerTemplatesCollector(
    private val screenActions: BuilderScreenActions,
) : FlowCollector<List<WorkerTemplate>> {
    override suspend fun emit(value: List<WorkerTemplate>) {
        applyWorkerTemplates(value)
    }

    private suspend fun applyWorkerTemplates(templates: List<WorkerTemplate>) {
        screenActions.state.update {
            it.copy(
                workerTemplates = templates,
            )
        }
        screenActions.logger.info { "Loaded ${templates.size} worker templates" }
    }
}
