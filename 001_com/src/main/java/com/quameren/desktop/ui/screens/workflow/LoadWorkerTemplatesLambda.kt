/*
 * Collects the worker template stream for as long as the calling coroutine runs, handing every
 * emitted list to WorkerTemplatesCollector, which stores it in screen state.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.preferences.WorkerTemplateRepository
import kotlinx.coroutines.CoroutineScope

internal class LoadWorkerTemplatesLambda(
    private val workerTemplateRepository: WorkerTemplateRepository,
    private val screenActions: BuilderScreenActions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        workerTemplateRepository.observeWorkerTemplates().collect(WorkerTemplatesCollector(screenActions))
    }
}
