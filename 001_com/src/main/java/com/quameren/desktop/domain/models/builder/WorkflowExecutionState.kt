/*
 * A serializable, closed set of states reports a workflow run's progress: per-worker variants
 * carry a workerId, while NotStarted, Completed, Failed and RunStarted describe the whole run.
 * Because the class is sealed, a when over these states can be checked for exhaustiveness.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import kotlinx.serialization.Serializable

@Serializable
sealed class WorkflowExecutionState {
    @Serializable
    data object NotStarted : WorkflowExecutionState()

    @Serializable
    data class Running(val currentWorkerId: String) : WorkflowExecutionState()

    @Serializable
    data class WorkerItemsChanged(
        val workerId: String,
        val items: WorkerItemCounts,
    ) : WorkflowExecutionState()

    @Serializable
    data class WorkerActivityChanged(
        val workerId: String,
        val activity: WorkerActivitySnapshot,
    ) : WorkflowExecutionState()

    /**
     * The empty-list default for failures lets kotlinx.serialization decode input that omits the
     * field.
     */
    @Serializable
    data class WorkerPartialSuccess(
        val workerId: String,
        val warning: String,
        val failures: List<WorkerItemFailure> = emptyList(),
    ) : WorkflowExecutionState()

    @Serializable
    data class WorkerCompleted(
        val workerId: String,
        val outputType: String,
    ) : WorkflowExecutionState()

    @Serializable
    data class WorkerFailed(
        val workerId: String,
        val error: String,
    ) : WorkflowExecutionState()

    /**
     * Unlike WorkerCompleted, this has no workerId, so it marks the end of the entire workflow
     * rather than one worker.
     */
    @Serializable
    data class Completed(val finalOutputType: String) : WorkflowExecutionState()

    @Serializable
    data class Failed(val error: String) : WorkflowExecutionState()

    @Serializable
    data class RunStarted(
        val runId: String,
        val runPath: String,
    ) : WorkflowExecutionState()
}
