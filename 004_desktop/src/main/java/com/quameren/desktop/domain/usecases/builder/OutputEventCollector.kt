/*
 * Turns the event stream of one worker run into stored run state, analytics and republished
 * events. A completion or partial-success event is first validated through the manifest store
 * against the worker type's schema. If validation fails, the event is replaced by a synthetic
 * WorkerFailed. If it passes, the event is normalised and forwarded. Every other event is
 * published to the folder's event bus and forwarded through the runner, then handled by type.
 * Failures and cancellation are written into the shared failureRef and cancelledRef, so whoever
 * built this collector can read the outcome after collection ends.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import java.io.File

/**
 * Publishes worker events, validates outputs of finished runs and records analytics and run state.
 */
internal class OutputEventCollector(
    private val runner: WorkflowRunner,
    private val message: String,
    private val manifestStore: WorkflowRunManifestStore,
    private val worker: WorkerInstance,
    private val workerType: WorkerType?,
    private val workerDir: File,
    private val inputAvailability: Map<String, InputAvailability>,
    private val workflow: Workflow,
    private val runId: String,
    private val startTime: Long,
    private val folderContext: FolderExecutionContext,
    private val onState: (WorkflowExecutionState) -> Unit,
    private val failureRef: kotlin.jvm.internal.Ref.ObjectRef<WorkflowEvent.WorkerFailed?>,
    private val executionState: WorkerExecutionState,
    private val cancelledRef: kotlin.jvm.internal.Ref.BooleanRef
) : kotlinx.coroutines.flow.FlowCollector<WorkflowEvent> {
    /**
     * Each flow element is handled completely by handleEvent before the next one is collected.
     */
    override suspend fun emit(value: WorkflowEvent) = handleEvent(value)

    /**
     * Completion events return from inside the first when, so they never reach the shared
     * forwarding and type-specific steps further down.
     */
    suspend fun handleEvent(event: WorkflowEvent) {
        when (event) {
            is WorkflowEvent.WorkerCompleted, is WorkflowEvent.WorkerPartialSuccess -> {
                // Only a partial success carries a warning; a plain WorkerCompleted contributes
                // null here.
                val warning = (event as? WorkflowEvent.WorkerPartialSuccess)?.warning
                val runMessage = runner.joinMessages(message, warning)
                // Records the run and returns its validation result; a null workerType passes a
                // null schema.
                val validation = manifestStore.recordWorkerRun(
                    worker,
                    workerType?.schema,
                    workerDir,
                    runMessage,
                    inputAvailability
                )
                // On validation issues the original completion event is dropped entirely and a
                // WorkerFailed built from the issue text takes its place.
                if (!validation.hasNoIssues) {
                    val validationError = validation.describeIssues()
                    val throwable = IllegalStateException(validationError)
                    val validationFailure = WorkflowEvent.WorkerFailed(
                        workerId = worker.id,
                        error = validationError,
                        throwable = throwable
                    )
                    // Stored in the shared reference exactly as a runtime failure would be, so the
                    // owner treats a bad output as a failed run.
                    failureRef.element = validationFailure
                    // The category "output_validation" and stage "validate_outputs" separate these
                    // failures from runtime failures, which are tracked below with category
                    // "runtime" and stage "run".
                    runner.analytics.track(
                        AnalyticsEvent.WORKER_RUN_FAILED,
                        AnalyticsBuckets.contextFor(workflow, worker.id) +
                                mapOf(
                                    AnalyticsKey.WORKFLOW_ID.pair(workflow.id),
                                    AnalyticsKey.WORKFLOW_RUN_ID.pair(runId),
                                    AnalyticsKey.ERROR_CATEGORY.pair("output_validation"),
                                    AnalyticsKey.ERROR_TYPE.pair(throwable::class.simpleName),
                                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(validationError),
                                    AnalyticsKey.FAILED_STAGE.pair("validate_outputs"),
                                    AnalyticsKey.DURATION_BUCKET.pair(
                                        AnalyticsBuckets.durationBucket(System.currentTimeMillis() - startTime)
                                    )
                                )
                    )
                    // Unlike the runtime WorkerFailed branch below, this path calls neither
                    // recordDebugArtifacts nor failWorker; it only publishes, forwards and saves
                    // state.
                    folderContext.eventBus.publish(validationFailure)
                    runner.emitWorkerEvent(validationFailure, onState)
                    runner.workerStateStore.save(
                        executionState,
                        folderContext.workspaceDir.resolve("state")
                    )
                    return
                }
                // Any non-null runMessage turns even a WorkerCompleted into a
                // WorkerPartialSuccess, whose missing counts default to 0 and whose failures
                // default to an empty list. For example, a completed event with a non-null joined
                // message becomes a partial success with filesSucceeded 0 and filesFailed 0.
                val normalizedEvent = if (runMessage != null) {
                    WorkflowEvent.WorkerPartialSuccess(
                        workerId = worker.id,
                        warning = runMessage,
                        filesSucceeded = (event as? WorkflowEvent.WorkerPartialSuccess)?.filesSucceeded ?: 0,
                        filesFailed = (event as? WorkflowEvent.WorkerPartialSuccess)?.filesFailed ?: 0,
                        failures = (event as? WorkflowEvent.WorkerPartialSuccess)?.failures ?: emptyList()
                    )
                } else {
                    event
                }
                // The event name follows the same null test as the normalisation above, so
                // analytics and the published event always agree.
                runner.analytics.track(
                    if (runMessage == null) AnalyticsEvent.WORKER_RUN_COMPLETED
                    else AnalyticsEvent.WORKER_RUN_PARTIAL_SUCCESS,
                    AnalyticsBuckets.contextFor(workflow, worker.id) +
                            mapOf(
                                AnalyticsKey.WORKFLOW_ID.pair(workflow.id),
                                AnalyticsKey.WORKFLOW_RUN_ID.pair(runId),
                                AnalyticsKey.DURATION_BUCKET.pair(
                                    AnalyticsBuckets.durationBucket(System.currentTimeMillis() - startTime)
                                ),
                                AnalyticsKey.WARNING.pair(runMessage)
                            )
                )
                // The bus gets the normalised event, not the raw one the worker emitted.
                folderContext.eventBus.publish(normalizedEvent)
                runner.emitWorkerEvent(normalizedEvent, onState)
                // Saves execution state to the workspace's "state" directory; the later branches
                // save to the same location.
                runner.workerStateStore.save(executionState, folderContext.workspaceDir.resolve("state"))
                return
            }
            else -> folderContext.eventBus.publish(event)
        }
        // Only non-completion events reach this point, each already published to the bus above.
        runner.emitWorkerEvent(event, onState)
        when (event) {
            is WorkflowEvent.WorkerStatusChanged -> {
                // Inputs are recorded only on the transition to RUNNING; any other status change
                // only saves state.
                if (event.status == WorkerStatus.RUNNING) {
                    manifestStore.setWorkerInputs(worker.id, inputAvailability)
                }
                runner.workerStateStore.save(executionState, folderContext.workspaceDir.resolve("state"))
            }

            is WorkflowEvent.WorkerFailed -> {
                // The ERROR_TYPE tracked below is null when the event has no throwable.
                failureRef.element = event
                // Debug artifacts are captured before the worker is marked failed in the manifest.
                manifestStore.recordDebugArtifacts(worker.id, workerDir)
                manifestStore.failWorker(worker.id, event.error)
                runner.analytics.track(
                    AnalyticsEvent.WORKER_RUN_FAILED,
                    AnalyticsBuckets.contextFor(workflow, worker.id) +
                            mapOf(
                                AnalyticsKey.WORKFLOW_ID.pair(workflow.id),
                                AnalyticsKey.WORKFLOW_RUN_ID.pair(runId),
                                AnalyticsKey.ERROR_CATEGORY.pair("runtime"),
                                AnalyticsKey.ERROR_TYPE.pair(event.throwable?.let { it::class.simpleName }),
                                AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(event.error),
                                AnalyticsKey.FAILED_STAGE.pair("run"),
                                AnalyticsKey.DURATION_BUCKET.pair(
                                    AnalyticsBuckets.durationBucket(System.currentTimeMillis() - startTime)
                                )
                            )
                )
                runner.workerStateStore.save(executionState, folderContext.workspaceDir.resolve("state"))
            }

            is WorkflowEvent.WorkerCancelled -> {
                // Signals cancellation to the owner of the shared reference.
                cancelledRef.element = true
                manifestStore.recordDebugArtifacts(worker.id, workerDir)
                manifestStore.cancelWorker(worker.id)
                runner.workerStateStore.save(executionState, folderContext.workspaceDir.resolve("state"))
            }

            is WorkflowEvent.FileProcessed,
            is WorkflowEvent.WorkerCompleted,
            is WorkflowEvent.WorkerPartialSuccess -> {
                // Persisting after every FileProcessed keeps saved progress current file by file.
                runner.workerStateStore.save(executionState, folderContext.workspaceDir.resolve("state"))
            }

            else -> {}
        }
    }
}
