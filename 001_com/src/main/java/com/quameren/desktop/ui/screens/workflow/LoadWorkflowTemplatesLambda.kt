/*
 * Collects the workflow template stream until the calling coroutine ends, passing every emitted
 * list to WorkflowTemplatesCollector, which replaces the templates held in screen state.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.preferences.TemplateRepository
import kotlinx.coroutines.CoroutineScope

internal class LoadWorkflowTemplatesLambda(
    private val templateRepository: TemplateRepository,
    private val screenActions: BuilderScreenActions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        templateRepository.observeTemplates().collect(WorkflowTemplatesCollector(screenActions))
    }
}
