/*
 * Feeds the workflow list stream into WorkflowsCollector for the lifetime of the calling
 * coroutine. If observing or applying a list fails, the error is logged and loading is ended
 * instead of the exception propagating.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.repository.WorkflowRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal class LoadWorkflowsLambda(
    private val workflowRepository: WorkflowRepository,
    private val screenActions: BuilderScreenActions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            workflowRepository.observeWorkflowItems().collect(WorkflowsCollector(screenActions))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            screenActions.logger.error(e) { "Failed to load workflows" }
            screenActions.state.update { it.copy(isLoading = false) }
            screenActions.log("Workflow 1")
        }
    }
}
