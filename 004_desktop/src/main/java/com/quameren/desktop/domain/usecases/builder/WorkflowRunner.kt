/*
 * Runs workflows and single-worker item retries, and records every step on a run manifest while
 * passing execution states to the caller's callback. A full run is handed to WorkflowRunCoroutine.
 * The runner supplies the pieces it needs: validation, control-plan trimming, scheduling and
 * per-worker execution. runWorkers wires WorkflowScheduler to three helpers. WorkerInputsCoroutine
 * builds each launch, RouteEvaluationCoroutine decides each route, and ManifestEventSink writes
 * scheduler events to the manifest. The input helper and the sink share one map of blocked
 * workers' failures. runWorker is the common path for plain and per-item workers. It needs a
 * manifest store, and it calls the executor's finalizeWorkerRun once the worker ends, even if it
 * throws.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.logging.PersistedUiLogStore
import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.workerplugin.sdk.WorkflowEvent
import java.io.File
import com.quameren.desktop.domain.usecases.builder.itemization.ItemOutcome
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationLimiter
import com.quameren.desktop.domain.usecases.builder.itemization.PerItemRunOutcome
import com.quameren.desktop.domain.usecases.builder.itemization.RunPerItemExecutor
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import java.util.concurrent.atomic.AtomicLong
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerItemFailure
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.preferences.PinnedArtifactHolder
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowGraph
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteSourceResolver
import com.quameren.desktop.domain.usecases.builder.controlflow.Severity
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.analytics.AnalyticsEventFactory
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteDecisionSummary
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecord
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecorder
import com.quameren.desktop.domain.usecases.builder.controlflow.ExecutionContext2
import com.quameren.desktop.domain.usecases.builder.controlflow.PathOutcome
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluator2
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/**
 * The constructor defaults build standalone collaborators. versionResolver is shared by the
 * planner, the per-item executor's InputResolver and validateInputs. maxConcurrentWorkers sizes
 * each WorkflowScheduler, while concurrencyLimiter adds a second permit around every scheduled
 * worker run. When statusTracker is null, an item retry makes a fresh WorkerStatusTracker as its
 * event bus.
 */
class WorkflowRunner internal constructor(
    internal val analytics: AnalyticsTracker = NoopAnalytics,
    private val concurrencyLimiter: ConcurrencyLimiter = ConcurrencyLimiter(),
    internal val workerStateStore: WorkerStateStore = WorkerStateStore(),
    internal val executorRegistry: ExecutorRegistry = ExecutorRegistry(),
    internal val workerTypeRegistry: WorkerTypeRegistry = WorkerTypeRegistry(),
    private val versionResolver: (List<PinnedArtifactRef>) -> List<PinnedArtifact> = { emptyList() },
    private val itemizationLimiter: ItemizationLimiter = ItemizationLimiter(),
    internal val statusTracker: WorkerStatusTracker? = null,
    private val maxConcurrentWorkers: Int = 4,
) {
    // Runs a single worker with its display name attached as a logging tag.
    private fun taggedWorkerRun(
        workerInfo: WorkerType?,
        instance: WorkerInstance,
        executor: WorkerExecutor2,
        workflow: Workflow,
        outputDirectory: File,
        state: WorkerExecutionState,
        folder: FolderExecutionContext,
        runId: String,
        runStore: WorkflowRunManifestStore,
        inputAvailability: Map<String, InputAvailability>,
        warning: String?,
        startedAtNs: Long,
        onState: (WorkflowExecutionState) -> Unit,
        workerFailedEvent: Ref.ObjectRef<WorkflowEvent.WorkerFailed?>,
        sawFailure: Ref.BooleanRef,
    ): suspend () -> Unit = {
        val displayName = workerInfo?.displayName ?: instance.effectiveDisplayName
        runWithTags(displayName) {
            // Called inside runWithTags so the worker's log lines carry its display name. The name
            // prefers the registered type's displayName and falls back to the instance's effective
            // name. Nothing runs until the returned lambda is invoked; runWorker invokes it at
            // once.
            runTaggedWorker(
                executor,
                instance,
                workflow,
                outputDirectory,
                state,
                folder,
                runId,
                runStore,
                workerInfo,
                inputAvailability,
                warning,
                startedAtNs,
                onState,
                workerFailedEvent,
                sawFailure,
            )
        }
    }

    // Binds the resolved upstream inputs to a worker and validates them before launch.
    private fun prepareScheduledWorkerLaunch(
        instances: Map<String, WorkerInstance>,
        workflow: Workflow,
        folder: FolderExecutionContext,
        failures: MutableMap<String, Throwable>,
        runId: String,
    ): suspend (String, List<UnavailableDependency>) -> LaunchState = { workerId, inputs ->
        val worker = instances.getValue(workerId)
        val dependencies = inputs.map { it.dependency }
        val boundWorkflow = bindWorkerInputs(workflow, workerId, dependencies)
        val warning = inputs.takeIf { it.isNotEmpty() }?.let {
            // A warning is built only when some inputs were reported unavailable, for example
            // "Worker 'Resize' runs without optional inputs: image (from Loader)".
            describeBoundInputs(workflow, worker, dependencies)
        }
        val resolvedInputs = inputs.associate { it.dependency.inputPortId to it.availability }
        val resolution = resolveWorkerInputs(boundWorkflow, worker, folder)
        val inputAvailability = resolution.availability + resolvedInputs
        if (resolution.issues.isEmpty()) {
            // inputAvailability merges the resolver's view with the scheduler's. Map plus keeps
            // the right-hand value, so the scheduler's entry wins on a shared port id. If the
            // resolver says "image" is AVAILABLE and the scheduler says MISSING, the launch
            // carries MISSING.
            LaunchState.Ready(
                ScheduledWorkerLaunch(
                    workflow = boundWorkflow,
                    warning = warning,
                    inputAvailability = inputAvailability,
                ),
            )
        } else {
            // Every issue message is joined with "; ", so two issues read "a; b".
            val message = resolution.issues.joinToString("; ") { it.message }
            val failure = BuilderException(message)
            // Stored under the worker id so the event reporter sharing this map can later remove
            // it and publish WorkerFailed instead of WorkerCancelled.
            failures[workerId] = failure
            // Tagged as an input_validation failure at the validate_inputs stage, with the joined
            // issue text as the message.
            analytics.track(
                AnalyticsEvent.WORKER_RUN_FAILED,
                AnalyticsBuckets.workerProperties(workflow, workerId) + mapOf(
                    AnalyticsKey.WORKFLOW_ID.of(workflow.id),
                    AnalyticsKey.WORKFLOW_RUN_ID.of(runId),
                    AnalyticsKey.ERROR_CATEGORY.of("input_validation"),
                    AnalyticsKey.ERROR_TYPE.of(failure::class.simpleName),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.of(message),
                    AnalyticsKey.FAILED_STAGE.of("validate_inputs"),
                ),
            )
            // The scheduler gets the failure, its text and the merged availability to record for
            // the blocked worker.
            LaunchState.Blocked(failure, message, inputAvailability)
        }
    }

    // Runs a prepared worker and maps its recorded run status onto the scheduling outcome.
    private fun runScheduledWorkerLaunch(
        folder: FolderExecutionContext,
        runStore: WorkflowRunStore2,
        instances: Map<String, WorkerInstance>,
        states: Map<String, WorkerExecutionState>,
        onState: (WorkflowExecutionState) -> Unit,
        manifestStore: WorkflowRunManifestStore?,
        runId: String,
    ): suspend (String, ScheduledWorkerLaunch) -> ScheduledWorkerOutcome = { workerId, launch ->
        val workerFolder = folder.copy(runtimeInputSelection = launch.runtimeInputSelection)
        val result = concurrencyLimiter.withPermit {
            // The worker holds a concurrencyLimiter permit only while runWorker runs. Its folder
            // context carries the launch's runtime input selection, so control-driven launches
            // resolve against the inputs they were given.
            runWorker(
                instances.getValue(workerId),
                launch.workflow,
                states.getValue(workerId),
                workerFolder,
                onState,
                manifestStore,
                runStore,
                launch.warning,
                launch.inputAvailability,
                runId,
            )
        }
        val status = manifestStore?.manifest()?.workerStates
            ?.firstOrNull { it.workerId == workerId }
            ?.status
            ?.let { ItemRunState.fromWorkerStatus(it) }
            ?.takeIf { it.isFinished }
            ?: if (result.isSuccess) ItemRunState.SUCCEEDED else ItemRunState.FAILED
        val outcome = when {
            // The status comes from the manifest's recorded worker state when that state is
            // finished, and otherwise from the Result. A failed Result always stays the outcome.
            // When the recorded state is SUCCEEDED but the Result failed, the final status is
            // reported as FAILED so status and outcome agree.
            result.isFailure -> result
            // A worker whose manifest says CANCELLED fails with WorkerCancelledException even if
            // runWorker returned success.
            status == ItemRunState.CANCELLED -> Result.failure(
                WorkerCancelledException(workerId, "Worker $workerId cancelled execution"),
            )
            // Only SUCCEEDED and PARTIAL_SUCCESS keep a successful Result. Any other finished
            // status becomes a BuilderException naming that status, such as "ended in FAILED".
            setOf(ItemRunState.SUCCEEDED, ItemRunState.PARTIAL_SUCCESS).contains(status) -> result
            else -> Result.failure(
                BuilderException("Worker $workerId ended in $status without a successful output barrier."),
            )
        }
        ScheduledWorkerOutcome(if (outcome.isFailure && status in setOf(ItemRunState.SUCCEEDED, ItemRunState.PARTIAL_SUCCESS)) ItemRunState.FAILED else status, outcome)
    }

    // Turns RunEventListener callbacks into manifest store calls, event-bus publications and UI
    // states. The failures map is the one filled when a launch is blocked.
    private class WorkflowEventReporter(
        private val store: WorkflowRunManifestStore,
        private val failures: MutableMap<String, Throwable>,
        private val context: FolderExecutionContext,
        private val runner: WorkflowRunner,
        private val onExecutionState: (WorkflowExecutionState) -> Unit,
        private val loggerContext: UiLoggerContext
    ) : RunEventListener {
        /**
         * A launch is recorded on the manifest as markControlEvaluating for the launched id.
         */
        override suspend fun onWorkerLaunched(workerId: String) = store.markControlEvaluating(workerId)

        /**
         * Records the block on the manifest, then reports it as a worker event on both the folder
         * event bus and the UI callback.
         */
        override suspend fun onInputAvailabilityReported(
            workerId: String,
            reason: String,
            availability: Map<String, InputAvailability>
        ) {
            store.blockWorker(workerId, reason, availability)
            // Removing the entry makes a stored launch failure produce WorkerFailed once. A block
            // with no stored failure, or a second report for the same id, produces
            // WorkerCancelled.
            val event = failures.remove(workerId)?.let { failure -> WorkflowEvent.WorkerFailed(workerId, reason, failure) }
                ?: WorkflowEvent.WorkerCancelled(workerId)
            context.eventBus.publish(event)
            // emitWorkerEvent turns WorkerCancelled into a WorkerFailed state with the text
            // "Cancelled".
            runner.emitWorkerEvent(event, onExecutionState)
            loggerContext.logger.warn("Blocking worker $workerId: $reason")
        }

        /**
         * Only logs the warning; nothing is written to the manifest for this callback.
         */
        override fun onWorkerStateChanged(workerId: String, state: ItemRunState) {
            loggerContext.logger.warn(
                "Worker $workerId ended ${state.name.lowercase()}, but every downstream dependency is optional; continuing workflow."
            )
        }

        /**
         * On a deadlock, each pending worker is blocked with the exception message and each
         * pending control is blocked with code SCHEDULER_DEADLOCK. "Scheduler deadlock" is used
         * when the message is null.
         */
        override suspend fun onPendingStateReported(state: PendingStateException) {
            state.pendingWorkerIds.forEach { workerId ->
                store.blockWorker(workerId, state.message ?: "Scheduler deadlock")
            }
            state.pendingControlIds.forEach { controlId ->
                store.blockControl(controlId, "SCHEDULER_DEADLOCK", state.message ?: "Scheduler deadlock")
            }
        }

        /**
         * Records the route control as blocked on the given worker and logs the pair.
         */
        override suspend fun onControlStarted(controlId: String, routeId: String, workerId: String) {
            store.blockRouteControl(controlId, routeId, workerId)
            loggerContext.logger.warn("Blocking Route $controlId: $workerId")
        }

        /**
         * Returns the control to the waiting state for the given route.
         */
        override suspend fun onControlCompleted(controlId: String, routeId: String) {
            store.markControlWaiting(controlId, routeId)
        }

        override suspend fun onRoutePathStatusChanged(
            workerId: String,
            state: ItemRunState,
            diagnosticKey: String,
            pathStatus: RoutePathRunStatus,
            skippedNodeIds: List<String>
        ) {
            // Only SUCCEEDED and CANCELLED map to matching control statuses. FAILED,
            // PARTIAL_SUCCESS or any other item state marks the control BLOCKED.
            val terminalState = when (state) {
                ItemRunState.SUCCEEDED -> ControlRunStatus.SUCCEEDED
                ItemRunState.CANCELLED -> ControlRunStatus.CANCELLED
                else -> ControlRunStatus.BLOCKED
            }
            // With no skipped nodes, both code and reason are null. With twelve ids, the code
            // reads SELECTED_PATH_ plus the path status name, and the reason lists only the first
            // ten.
            val code = skippedNodeIds.takeIf { it.isNotEmpty() }?.let { "SELECTED_PATH_${pathStatus.name}" }
            val reason = skippedNodeIds.takeIf { it.isNotEmpty() }?.let {
                "Affected nodes: ${it.take(10).joinToString()}"
            }
            // The diagnostic key and the path status are stored with the terminal control status.
            store.completeControl(workerId, terminalState, diagnosticKey, pathStatus, code, reason)
        }

        /**
         * Records the given worker as not selected, naming the route and the path that was not
         * chosen.
         */
        override suspend fun onRouteSelected(workerId: String, routeId: String, pathId: String) {
            store.markWorkerNotSelected(workerId, "Route $routeId did not select path $pathId")
        }

        /**
         * Records the given control as not selected with the same route and path wording.
         */
        override suspend fun onWorkerFinished(workerId: String, routeId: String, pathId: String) {
            store.markControlNotSelected(workerId, "Route $routeId did not select path $pathId")
        }
    }



    // Decides one Route control for the scheduler. It inspects the route's source under a timeout,
    // evaluates the condition, records the selected decision on the manifest and returns Decided
    // or Blocked. Every outcome except a selection is tracked in analytics as EVALUATOR_FAILED.
    internal class RouteEvaluationCoroutine(
        private val workflow: Workflow,
        private val recorder: RouteDecisionRecorder,
        private val runner: WorkflowRunner,
        private val context: FolderExecutionContext,
        private val executionContext: ExecutionContext2,
        private val conditionEvaluator: RouteEvaluator2,
        private val store: WorkflowRunManifestStore,
    ) {
        /**
         * The route lookup sits outside the try, so an id with no matching Route throws
         * NoSuchElementException to the caller rather than becoming a Blocked decision.
         */
        suspend fun evaluateRoute(routeId: String): ExecutionDecision {
            val route = workflow.controls
                .filterIsInstance<WorkflowControl.Route>()
                .first { it.id == routeId }

            return try {
                // Safety limits: 30 s for the source producer to become ready, 2 s for the evaluator.
                val sourceState = withTimeout(30_000L) {
                    // A fresh empty memory map is passed on each evaluation, so nothing from
                    // earlier inspections is reused.
                    executionContext.inspectRouteSource(memory = hashMapOf(), route = route)
                }
                // Only RouteReady goes on to condition evaluation. Every other source state blocks
                // the route.
                when (sourceState) {
                    is RouteOutcome.RouteReady -> {
                        // The evaluator receives the ready snapshot converted to a record.
                        val evaluation = withTimeout(2_000L) {
                            conditionEvaluator.evaluateRoute(route, sourceState.snapshot.toRecord())
                        }
                        // A Failed evaluation blocks with the evaluator's own code and safe
                        // detail. Selected returns the chosen path.
                        when (evaluation) {
                            is PathOutcome.Failed -> {
                                // controlType is "condition" for a route with exactly two paths
                                // and "route" otherwise; three paths report "route".
                                runner.analytics.track(
                                    AnalyticsEvent.ROUTE_EVALUATED,
                                    AnalyticsEventFactory.routeEvaluationProperties(
                                        workflow = workflow,
                                        controlType = if (route.paths.size == 2) "condition" else "route",
                                        source = route.decisionSource,
                                        outcome = com.quameren.desktop.analytics.RouteOutcome.EVALUATOR_FAILED,
                                    ),
                                )
                                // The evaluator's code name serves as both the exception code and
                                // the reason code.
                                ExecutionDecision.Blocked(
                                    error = DetailedBuilderException(
                                        detail = routeId,
                                        code = evaluation.code.name,
                                        message = evaluation.safeDetail,
                                    ),
                                    reasonCode = evaluation.code.name,
                                    safeDetail = evaluation.safeDetail,
                                )
                            }
                            is PathOutcome.Selected -> {
                                // A producer id exists only when the decision source is a worker
                                // output. For any other source, both it and producerStatus are
                                // null.
                                val workerId = (route.decisionSource as? RouteDecisionSource.WorkerOutput)?.ref?.workerId
                                // The producer's current manifest status name, such as SUCCEEDED,
                                // is stored as the record's source note.
                                val producerStatus = workerId?.let { producer ->
                                    store.manifest().workerStates.firstOrNull { it.workerId == producer }?.status?.name
                                }
                                // recordedAt is wall-clock milliseconds at the time of recording.
                                val record = recorder.createRecord(
                                    route = route,
                                    snapshot = sourceState.snapshot,
                                    outcome = evaluation,
                                    recordedAt = System.currentTimeMillis(),
                                    sourceNote = producerStatus,
                                )
                                // The manifest write runs on the IO dispatcher, and cancellation
                                // interrupts its thread. The returned summary is not used here.
                                runInterruptible(Dispatchers.IO) { summarizeRecord(store, record) }
                                runner.analytics.track(
                                    AnalyticsEvent.ROUTE_EVALUATED,
                                    AnalyticsEventFactory.routeEvaluationProperties(
                                        workflow = workflow,
                                        controlType = if (route.paths.size == 2) "condition" else "route",
                                        source = route.decisionSource,
                                        outcome = com.quameren.desktop.analytics.RouteOutcome.SELECTED,
                                    ),
                                )
                                // Only this branch lets the scheduler continue down a chosen path.
                                ExecutionDecision.Decided(evaluation.selectedPathId)
                            }
                        }
                    }
                    is RouteOutcome.RouteWaiting -> {
                        // recordRouteEvaluated tracks the EVALUATOR_FAILED outcome for every
                        // non-selected result, waiting included.
                        runner.recordRouteEvaluated(workflow, route)
                        // A source that did not become ready within its inspection blocks with
                        // ROUTE_SOURCE_NOT_READY.
                        ExecutionDecision.Blocked(
                            error = DetailedBuilderException(
                                detail = routeId,
                                code = "ROUTE_SOURCE_NOT_READY",
                                message = "Route source producer did not become ready.",
                            ),
                            reasonCode = "ROUTE_SOURCE_NOT_READY",
                            safeDetail = "Route source producer did not become ready.",
                        )
                    }
                    is RouteOutcome.RouteFailed -> {
                        runner.recordRouteEvaluated(workflow, route)
                        // The detail is redacted first. The run folder is replaced before the
                        // project root. With run "/p/runs/r1" inside project "/p", the path
                        // "/p/runs/r1/a.json" becomes "<run>/a.json", and "/p/x" becomes
                        // "<project>/x".
                        runner.buildFailure(routeId, sourceState.code, runner.redactRunPaths(sourceState.safeDetail, context))
                    }
                    is RouteOutcome.RouteUnavailable -> {
                        runner.recordRouteEvaluated(workflow, route)
                        // Same handling as RouteFailed: the source state's own code with a
                        // redacted detail.
                        runner.buildFailure(routeId, sourceState.code, runner.redactRunPaths(sourceState.safeDetail, context))
                    }
                    is RouteOutcome.RouteInvalidPortContract -> {
                        runner.recordRouteEvaluated(workflow, route)
                        // Contract violations are joined with "; " and passed without path
                        // redaction.
                        runner.buildFailure(routeId, "INVALID_CONTRACT", sourceState.safeViolations.joinToString("; "))
                    }
                    is RouteOutcome.RouteInvalidStructuredContract -> {
                        runner.recordRouteEvaluated(workflow, route)
                        // Structured-contract violations are handled like port-contract ones,
                        // under their own code.
                        runner.buildFailure(routeId, "INVALID_STRUCTURED_CONTRACT", sourceState.safeViolations.joinToString("; "))
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // This catch must stay above the CancellationException one:
                // TimeoutCancellationException is its subtype and would otherwise be rethrown as a
                // cancellation.
                runner.recordRouteEvaluated(workflow, route)
                runner.buildFailure(
                    routeId,
                    "ROUTE_EVALUATION_TIMEOUT",
                    "Route source inspection or evaluation exceeded its safety timeout.",
                )
            } catch (exception: CancellationException) {
                // Real cancellation of the calling coroutine propagates instead of being turned
                // into a Blocked decision.
                throw exception
            } catch (exception: Exception) {
                // Any other exception blocks the route with ROUTE_EVALUATION_FAILED.
                runner.recordRouteEvaluated(workflow, route)
                // "Route evaluation failed." is used when the exception has no message, and run
                // and project paths are redacted.
                val message = runner.redactRunPaths(exception.message ?: "Route evaluation failed.", context)
                ExecutionDecision.Blocked(
                    error = DetailedBuilderException(
                        detail = routeId,
                        code = "ROUTE_EVALUATION_FAILED",
                        message = message,
                    ),
                    reasonCode = "ROUTE_EVALUATION_FAILED",
                    safeDetail = message,
                )
            }
        }

        /**
         * Called inside runInterruptible so this store write runs off the calling dispatcher.
         */
        private fun summarizeRecord(store: WorkflowRunManifestStore, record: RouteDecisionRecord): RouteDecisionSummary =
            store.recordRouteDecision(record)
    }

    // Builds the scheduler's LaunchState for a worker from its unavailable upstream inputs and a
    // runtime input selection. Validation failures are written into blockedRoutes, the map
    // ManifestEventSink's reporter reads.
    internal class WorkerInputsCoroutine(
        private val workerInstances: Map<String, WorkerInstance>,
        private val runner: WorkflowRunner,
        private val workflow: Workflow,
        private val context: FolderExecutionContext,
        private val blockedRoutes: MutableMap<String, Throwable>,
    ) {
        /**
         * The routeId parameter is the worker instance id that the scheduler plans.
         */
        suspend fun buildWorkerResult(
            routeId: String,
            inputs: List<UnavailableDependency>,
            runParameters: RuntimeInputSelection,
        ): LaunchState {
            // getValue throws NoSuchElementException for an id that is not a worker of this
            // workflow.
            val instance = workerInstances.getValue(routeId)
            // No warning is made when every input is available.
            val warning = if (inputs.isEmpty()) {
                null
            } else {
                runner.describeUnavailableInputs(workflow, instance, inputs.map(UnavailableDependency::dependency))
            }
            // Availability reported by the scheduler, keyed by input port id.
            val inputAvailability = inputs.associate { it.dependency.inputPortId to it.availability }
            // Validation runs against a context copy carrying the given runtime selection. Normal
            // launches pass RuntimeInputSelection.EMPTY, and control launches pass their runtime
            // inputs.
            val inputValidation = runner.validateInputs(
                workflow,
                instance,
                context.copy(runtimeInputSelection = runParameters),
            )
            // The scheduler's entry wins on a shared port, because Map plus keeps the right-hand
            // value.
            val mergedAvailability = inputValidation.availability + inputAvailability
            // The launch also carries the runtime selection so runScheduledWorkerLaunch can put it
            // on the worker's folder.
            return if (inputValidation.issues.isEmpty()) {
                LaunchState.Ready(
                    launch = ScheduledWorkerLaunch(
                        workflow = workflow,
                        warning = warning,
                        inputAvailability = mergedAvailability,
                        runtimeInputSelection = runParameters,
                    ),
                )
            } else {
                // Issue messages are joined with "; ".
                val message = inputValidation.issues.joinToString("; ", transform = ::describeIssue)
                val failure = BuilderException(message)
                // Stored so the blocked report later publishes WorkerFailed with this failure
                // rather than WorkerCancelled.
                blockedRoutes[routeId] = failure
                LaunchState.Blocked(
                    error = failure,
                    reason = message,
                    inputAvailability = mergedAvailability,
                )
            }
        }

        /**
         * An issue is described by its message alone.
         */
        private fun describeIssue(issue: WorkflowInputResolutionIssue): String =
            issue.message
    }

    // Adapts a manifest store to a no-argument function, so each call reads the store's current
    // manifest.
    internal class RunManifestFunction(
        private val receiver: WorkflowRunManifestStore,
    ) : () -> WorkflowRunManifest {
        /**
         * Each invocation reads the manifest afresh.
         */
        override fun invoke(): WorkflowRunManifest = receiver.manifest()
    }

    // Class-level logger; worker and run messages go through the UiLoggerContext instead.
    internal val logger = KotlinLogging.logger {}

    /** Writes each run's manifest under `.ipek` in its run folder. */
    internal val runStore = WorkflowRunStore()

    // The planner shares the runner's type registry and version resolver, so validation and
    // planning see the same worker types.
    internal val planner = WorkflowPlanner(workerTypeRegistry, versionResolver)

    /** Runs the workers set to run per item, one item at a time under the app's item limiter. */
    internal val perItemExecutor = RunPerItemExecutor(InputResolver(pinnedArtifactLookup = versionResolver), itemizationLimiter)

    /**
     * Runs [workflow] once in a new run folder under [file]. [workflowRunId] names what started the
     * run (its source), [ownerId] the label shown for it, and [openReviewerOnCompletion] whether a
     * large fan-out was acknowledged for it.
     */
    suspend fun runWorkflow(
        workflow: Workflow,
        file: File,
        onUpdate: (WorkflowExecutionState) -> Unit,
        logger: UiLoggerContext,
        workflowRunId: String,
        ownerId: String?,
        openReviewerOnCompletion: Boolean,
        metadata: WorkflowRunMetadata? = null,
    ): Result<Unit> =
        withContext(logger) {
            WorkflowRunCoroutine(
                runner = this@WorkflowRunner,
                runBaseDir = file,
                logContext = logger,
                workflow = workflow,
                metadata = metadata,
                onState = onUpdate,
                source = workflowRunId,
                sourceLabel = ownerId,
                largeFanOutAcknowledged = openReviewerOnCompletion,
            ).execute()
        }

    /**
     * Reruns the items of one worker that [itemizationOptions] names, keeping the rest of its run:
     * a new run holds only that worker, whose items that succeeded before are copied over from the
     * earlier run and whose other items run again. Every other worker is recorded as skipped.
     */
    suspend fun runItemizedWorkflow(
        workflow: Workflow,
        file: File,
        itemizationOptions: ItemizationPlan.ItemRetryRequest,
        logger: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit,
        ownerId: String,
        metadata: WorkflowRunMetadata? = null,
    ): Result<Unit> = withContext(logger) {
        // A worker that is no longer in the workflow fails the retry before any run folder or
        // manifest is created.
        val instance = workflow.workers.firstOrNull { it.id == itemizationOptions.worker.id }
            ?: return@withContext Result.failure(
                BuilderException("Worker '${itemizationOptions.worker.id}' is not in this workflow any more."),
            )
        // Order matters: the run folder comes first, then the manifest session in it, then skipped
        // workers, then markRunning.
        val folderStore = WorkflowRunStore2(file)
        val runFolders = folderStore.createRun(workflow)
        val session = runStore.createRun(workflow, runFolders.runDir, workerTypeRegistry, source = ownerId, metadata = metadata)
        // Every other worker is recorded as skipped before the run is marked running.
        workflow.workers.filter { it.id != instance.id }.forEach { session.skipWorker(it.id, "Not part of this item retry") }
        session.markRunning()
        // The run folder's name is used as the run id both here and in the folder context.
        onState(WorkflowExecutionState.RunStarted(runFolders.runDir.name, runFolders.runDir.absolutePath))
        // Worker activity goes to the manifest and to the UI callback. The event bus is the
        // injected tracker or a new one.
        val folder = FolderExecutionContext(
            workspaceDir = runFolders.runDir,
            projectRoot = file,
            eventBus = statusTracker ?: WorkerStatusTracker(),
            stateManager = workerStateStore,
            onWorkerActivity = { workerId, activity ->
                session.setWorkerActivity(workerId, activity)
                onState(WorkflowExecutionState.WorkerActivityChanged(workerId, activity))
            },
            runId = runFolders.runDir.name,
            trigger = metadata?.triggerExecutionContext,
            executorOverrides = metadata?.leasedExecutors ?: emptyMap(),
        )
        // The retried worker's saved state is loaded from the run's state folder, with a fresh
        // state when none exists.
        val state = workerStateStore.initialStates(workflow, runFolders.stateDir)[instance.id] ?: WorkerExecutionState(instance.id)
        // Paired with unregisterLogFile in finally, as the normal run path does.
        PersistedUiLogStore.registerLogFile(workflow.id, runFolders.runDir, metadata?.runRequestId)
        val result = try {
            // The retry has no warning, no scheduler availability and its own run folder name as
            // run id. Passing itemizationOptions sends a per-item worker down the resume path.
            runWorker(instance, workflow, state, folder, onState, session, folderStore, null, emptyMap(), runFolders.runDir.name, itemizationOptions)
        } catch (exception: CancellationException) {
            // If the coordinator already ended the run, handleRunStatus records TIMED_OUT or HUNG
            // and cancelRun is skipped, so the override is not overwritten.
            if (!handleRunStatus(session, metadata)) session.cancelRun()
            // The UI is reset to NotStarted before the cancellation propagates.
            onState(WorkflowExecutionState.NotStarted)
            throw exception
        } finally {
            // Runs on success, failure and cancellation, so the log file registration never
            // outlives the run.
            PersistedUiLogStore.unregisterLogFile(workflow.id, runFolders.runDir, metadata?.runRequestId)
            // Cleanup errors are swallowed so they cannot replace the run's own result or
            // exception.
            runCatching { WorkflowRunStore2.cleanEmptyWorkDirs(runFolders.runDir) }
        }
        // Checked again after a normal return. A coordinator override has already been recorded by
        // handleRunStatus, and the run then ends by throwing CancellationException instead of
        // recording success or failure.
        if (handleRunStatus(session, metadata)) {
            throw CancellationException("The coordinator already contained this run as timed out or hung.")
        }
        result.onSuccess {
            // One PARTIAL_SUCCESS worker state anywhere in the manifest makes the whole run
            // partial.
            val partial = session.manifest().workerStates.any { it.status == WorkerRunStatus.PARTIAL_SUCCESS }
            if (partial) session.markPartialSuccess() else session.markSucceeded()
            // The completion state is labelled "all".
            onState(WorkflowExecutionState.Completed("all"))
        }.onFailure { error ->
            val message = error.message ?: "Item retry failed"
            // "Item retry failed" stands in when the error has no message.
            session.markFailed(message)
            onState(WorkflowExecutionState.Failed(message))
        }
    }

    /**
     * A workflow with an error-level validation issue in the workers its run start executes, or a
     * structural one anywhere, cannot run; the first such issue is the failure. As in the preflight
     * report, errors outside the run's scope do not stop it.
     */
    internal fun validateWorkflow(workflow: Workflow, baseDir: File): Result<Unit> = runCatching {
        // The planner decides which workers this run executes and whether anything blocks it.
        val plan = planner.plan(workflow)
        val validator = WorkflowValidator(workerTypeRegistry)
        // The whole workflow is validated first; its errors are used as they are when the plan has
        // blockers or skips nothing.
        val errors = validator.validate(workflow, baseDir).errors
        // When the plan skips some workers and has no blockers, only the restricted workflow's
        // errors count. Structural BASIC_WORKFLOW_INVALID errors from the full check are added. A
        // skipped worker with a missing setting therefore does not stop the run.
        val runErrors = if (plan.hasBlockers || plan.skippedWorkerIds.isEmpty()) {
            errors
        } else {
            validator.validate(plan.restrictWorkflow(workflow), baseDir).errors + errors.filter { it.code == PlanIssueCode.BASIC_WORKFLOW_INVALID }
        }
        // Only the first error is reported. runCatching turns it, or any exception from planning
        // or validation, into Result.failure.
        runErrors.firstOrNull()?.let { issue ->
            throw BuilderException(issue.message)
        }
    }

    /** Keeps the part of a compiled control plan that the run actually executes. */
    internal fun restrictControlPlan(plan: ControlFlowGraph, executionPlan: WorkflowExecutionPlan): ControlFlowGraph {
        // Blocked workers are removed from the executable set: executable {A, B, C} with blocked
        // {C} keeps {A, B}.
        val runnable = executionPlan.executableWorkerIds - executionPlan.blockedWorkerIds
        // Workers are kept by the runnable set and controls by executableControlIds; the blocked
        // list applies only to workers.
        fun keeps(node: WorkflowNodeRef) = when (node) {
            is WorkflowNodeRef.Worker -> node.workerId in runnable
            is WorkflowNodeRef.Control -> node.controlId in executionPlan.executableControlIds
        }
        // Every per-node map and the topological order are filtered the same way, so no kept entry
        // points at a dropped node by its key. Exclusive groups are filtered by their target
        // port's worker.
        return plan.copy(
            routePlans = plan.routePlans.filterKeys { it in executionPlan.executableControlIds },
            joinPlans = plan.joinPlans.filterKeys { it in executionPlan.executableControlIds },
            gateStackByNode = plan.gateStackByNode.filterKeys(::keeps),
            dataDependenciesByNode = plan.dataDependenciesByNode.filterKeys(::keeps),
            controlDependenciesByNode = plan.controlDependenciesByNode.filterKeys(::keeps),
            exclusiveGroupsByTargetPort = plan.exclusiveGroupsByTargetPort.filterKeys { it.workerId in runnable },
            topologicalOrder = plan.topologicalOrder.filter(::keeps),
        )
    }

    /**
     * True when the coordinator already ended this run as timed out or hung; the manifest then takes
     * that status.
     */
    internal fun handleRunStatus(session: WorkflowRunManifestStore, metadata: WorkflowRunMetadata?): Boolean =
        when (metadata?.terminalStatusOverride?.invoke()) {
            // The override is read by invoking the metadata's function on each call. With null
            // metadata or no override, the function returns false and records nothing.
            WorkflowRunStatus.TIMED_OUT -> {
                session.markTimedOut("The workflow exceeded the host safety timeout.")
                true
            }
            // HUNG is recorded with a message about the cancellation grace period.
            WorkflowRunStatus.HUNG -> {
                session.markHung("Worker code did not stop within the cancellation grace period.")
                true
            }
            else -> false
        }

    /** Schedules the workers of [workflow] and returns each worker's result. */
    internal suspend fun runWorkers(
        workflow: Workflow,
        executionPlan: WorkflowExecutionPlan,
        workerStates: Map<String, WorkerExecutionState>,
        folder: FolderExecutionContext,
        onState: (WorkflowExecutionState) -> Unit,
        runStore: WorkflowRunStore2,
        session: WorkflowRunManifestStore,
        logContext: UiLoggerContext,
        runId: String,
        controlPlan: ControlFlowGraph?,
    ): List<Result<Unit>> {
        // associateBy keeps the last worker when two share an id.
        val instances = workflow.workers.associateBy { it.id }
        // One map is shared by the input builder and the event sink: failures stored at launch
        // planning are consumed when the block is reported.
        val blockedRoutes = mutableMapOf<String, Throwable>()
        // The same instances map and blockedRoutes feed launch planning.
        val inputs = WorkerInputsCoroutine(instances, this, workflow, folder, blockedRoutes)
        // The sink and its reporter write to this run's session.
        val sink = ManifestEventSink(session, blockedRoutes, folder, this, onState, logContext)
        // Route sources resolve against the project root and the currently pinned artifacts, with
        // an empty list when none are set. The manifest is read live through RunManifestFunction.
        val route = RouteEvaluationCoroutine(
            workflow = workflow,
            recorder = RouteDecisionRecorder(),
            runner = this,
            context = folder,
            executionContext = ExecutionContext2(
                RouteSourceResolver(folder.projectRoot, PinnedArtifactHolder.getPinnedArtifacts().get().orEmpty()),
                RunManifestFunction(session),
            ),
            conditionEvaluator = RouteEvaluator2(),
            store = session,
        )
        // One launch lambda serves every worker, and each call takes a concurrency permit.
        val launch = runScheduledWorkerLaunch(folder, runStore, instances, workerStates, onState, session, runId)
        // Each control is marked evaluating on the manifest before its route is evaluated.
        val result = WorkflowScheduler(maxConcurrentWorkers).execute(
            workflow = workflow,
            incomingByTarget = schedulerDependencies(workflow),
            planLaunch = { workerId, failed -> inputs.buildWorkerResult(workerId, failed, RuntimeInputSelection.EMPTY) },
            executeWorker = launch,
            eventSink = sink,
            compiledWorkflow = controlPlan,
            resolveExecutionDecision = { controlId ->
                session.markControlEvaluating(controlId)
                route.evaluateRoute(controlId)
            },
            planControlLaunch = { workerId, failed, runtimeInputs -> inputs.buildWorkerResult(workerId, failed, runtimeInputs) },
        )
        // Workers that a Route did not select are recorded as such.
        result.statesByWorkerId.filterValues { it == ItemRunState.NOT_SELECTED }.keys.forEach { workerId ->
            session.markWorkerNotSelected(workerId, "Not on the selected Route path.")
        }
        // The count covers every worker state the scheduler returned, not only the workers that
        // ran.
        logContext.logger.info("Scheduled ${result.statesByWorkerId.size} workers for run $runId")
        // Per-worker Results are returned as the scheduler produced them.
        return result.workerResults
    }

    /** Required links from upstream outputs into each worker's input ports. */
    private fun schedulerDependencies(workflow: Workflow): Map<String, List<SchedulerDependency>> {
        // Each connection gives its target worker a dependency on the source output. It is
        // required unless the target's schema marks the port optional.
        val fromConnections = workflow.effectiveConnections().map { connection ->
            connection.toWorkerId to SchedulerDependency(
                workerId = connection.fromWorkerId,
                inputPortId = connection.toInputPortId,
                outputPortId = connection.fromOutputPortId,
                required = isRequiredInput(workflow, connection.toWorkerId, connection.toInputPortId),
            )
        }
        // Input bindings add one dependency for each worker output they reference.
        val fromBindings = workflow.inputBindings.flatMap { binding ->
            boundWorkerOutputs(binding.binding).map { ref ->
                binding.workerId to SchedulerDependency(
                    workerId = ref.workerId,
                    inputPortId = binding.inputPortId,
                    outputPortId = ref.outputPortId,
                    required = isRequiredInput(workflow, binding.workerId, binding.inputPortId),
                )
            }
        }
        // distinct drops a link given by both a connection and a binding; results are grouped by
        // the downstream worker id.
        return (fromConnections + fromBindings).distinct().groupBy({ it.first }, { it.second })
    }

    // Unknown workers, unregistered types and unknown ports all count as required, so a missing
    // schema never makes an input optional.
    private fun isRequiredInput(workflow: Workflow, workerId: String, inputPortId: String): Boolean {
        val worker = workflow.workers.firstOrNull { it.id == workerId } ?: return true
        return workerTypeRegistry.find(worker.workerTypeId)?.schema?.effectiveInputPorts()
            ?.firstOrNull { it.id == inputPortId }?.required ?: true
    }

    /** Runs one worker through its executor into its output folder and reports how it ended. */
    internal suspend fun runWorker(
        instance: WorkerInstance,
        workflow: Workflow,
        state: WorkerExecutionState,
        folder: FolderExecutionContext,
        onState: (WorkflowExecutionState) -> Unit,
        manifestStore: WorkflowRunManifestStore?,
        runStore: WorkflowRunStore2,
        warning: String?,
        inputAvailability: Map<String, InputAvailability>,
        runId: String,
        retry: ItemizationPlan.ItemRetryRequest? = null,
    ): Result<Unit> {
        // A null store throws IllegalArgumentException to the caller instead of returning a failed
        // Result.
        val store = requireNotNull(manifestStore) { "A workflow run needs its run manifest." }
        // An executor the run's folder overrides for this type comes before the registry's.
        val executor = folder.executorFor(instance.workerTypeId) ?: executorRegistry.find(instance.workerTypeId)
        // With no executor, the worker is marked failed on the manifest and in the UI before
        // returning.
        if (executor == null) {
            val message = "No executor is registered for worker type '${instance.workerTypeId}'."
            store.failWorker(instance.id, message)
            onState(WorkflowExecutionState.WorkerFailed(instance.id, message))
            return Result.failure(BuilderException(message))
        }
        // The output folder is created up front; the mkdirs result is not checked.
        val outputDirectory = runStore.resolveOutputFolder(folder.workspaceDir, instance).apply { mkdirs() }
        // Inputs are recorded before the Running state is sent.
        store.setWorkerInputs(instance.id, inputAvailability)
        onState(WorkflowExecutionState.Running(instance.id))
        // Per-item workers return here, so warning and runId are not used on that path.
        if (instance.config.itemization.isPerItem) {
            return runItemizedWorker(instance, workflow, executor, state, folder, store, runStore, outputDirectory, inputAvailability, onState, retry)
        }
        // These holders are filled in by RunWorkflowLambda: a WorkerFailed event, and a flag this
        // method reads as cancellation.
        val failure = Ref.ObjectRef<WorkflowEvent.WorkerFailed?>()
        val cancelled = Ref.BooleanRef()
        // FAILED is what finalizeWorkerRun receives if the run throws before a status is set.
        var terminalStatus = "FAILED"
        try {
            // The returned lambda is invoked at once; startedAtNs is taken just before the call.
            taggedWorkerRun(
                workerTypeRegistry.find(instance.workerTypeId), instance, executor, workflow, outputDirectory,
                state, folder, runId, store, inputAvailability, warning, System.nanoTime(), onState, failure, cancelled,
            )()
            // Cancellation is checked before a failure event, so a run with both is finalized as
            // CANCELLED.
            terminalStatus = when {
                cancelled.element -> "CANCELLED"
                failure.element != null -> "FAILED"
                else -> "SUCCEEDED"
            }
        } catch (exception: CancellationException) {
            // A coroutine cancellation marks the worker cancelled and is rethrown.
            terminalStatus = "CANCELLED"
            store.cancelWorker(instance.id)
            throw exception
        } catch (exception: Exception) {
            // The message falls back to the exception class name, then to "Worker failed".
            val message = exception.message ?: exception::class.simpleName ?: "Worker failed"
            store.failWorker(instance.id, message)
            onState(WorkflowExecutionState.WorkerFailed(instance.id, message))
            // The original exception is kept as the cause.
            return Result.failure(WorkerExecutionException(message, exception))
        } finally {
            // Runs on every exit path; errors from finalization are swallowed.
            runCatching { executor.finalizeWorkerRun(instance, workflow, folder, terminalStatus) }
        }
        val failed = failure.element
        return when {
            // Same precedence as the terminal status: cancelled first, then the failure event's
            // error and throwable.
            cancelled.element -> Result.failure(WorkerCancelledException(instance.id, "Worker ${instance.id} cancelled execution"))
            failed != null -> Result.failure(WorkerExecutionException(failed.error, failed.throwable))
            else -> Result.success(Unit)
        }
    }

    /**
     * Runs a run-per-item worker through [perItemExecutor] (resuming [retry]'s earlier run when
     * given) and records the combined outcome of its items as the worker's result.
     */
    private suspend fun runItemizedWorker(
        instance: WorkerInstance,
        workflow: Workflow,
        executor: WorkerExecutor2,
        state: WorkerExecutionState,
        folder: FolderExecutionContext,
        store: WorkflowRunManifestStore,
        runStore: WorkflowRunStore2,
        outputDirectory: File,
        inputAvailability: Map<String, InputAvailability>,
        onState: (WorkflowExecutionState) -> Unit,
        retry: ItemizationPlan.ItemRetryRequest?,
    ): Result<Unit> {
        // Per-item runs need the worker type's schema.
        val workerType = workerTypeRegistry.find(instance.workerTypeId)
        val schema = workerType?.schema
        // Without a loaded schema the worker fails on the manifest and in the UI before any item
        // runs.
        if (schema == null) {
            val message = "Worker '${instance.effectiveDisplayName}' has no loaded schema to run per item."
            store.failWorker(instance.id, message)
            onState(WorkflowExecutionState.WorkerFailed(instance.id, message))
            return Result.failure(BuilderException(message))
        }
        // FAILED is what finalizeWorkerRun receives if no outcome is reached.
        var terminalStatus = "FAILED"
        // Filled in by the callbacks, so an outcome already produced survives a cancellation
        // raised as the tagged block returns.
        val finished = Ref.ObjectRef<PerItemRunOutcome?>()
        try {
            // The inner try returns an outcome or rethrows cancellation. The outer catch then
            // marks the worker cancelled.
            val outcome = try {
                if (retry == null) {
                    // A fresh run starts its counter at zero and reports its outcome through the
                    // callback.
                    WorkerRunLoggingCoroutine(
                        workerType, instance, this, workflow, schema, executor, folder, outputDirectory, state,
                        AtomicLong(0L), store, onState,
                    ) { finished.element = it }()
                } else {
                    // The retry's folders are the run folder's parent, the run folder and its
                    // .ipek state folder.
                    val folders = WorkflowFolders(folder.workspaceDir.parentFile, folder.workspaceDir, File(folder.workspaceDir, ".ipek"))
                    // Tagged like WorkerRunLoggingCoroutine, so the worker's logs find the retried items' lines.
                    runWithTags(workerType.displayName) {
                        // WorkerRunCoroutine returns the outcome, which is also stored in
                        // finished.
                        WorkerRunCoroutine(this, instance, workflow, schema, executor, folder, runStore, folders, state, retry, store, onState)()
                            .also { finished.element = it }
                    }
                }
            } catch (exception: CancellationException) {
                // A stop cancels the tagged block as it returns; the stopped run's outcome is still recorded below.
                finished.element ?: throw exception
            }
            // The item outcome's name is passed to finalizeWorkerRun.
            terminalStatus = outcome.status.name
            // Item counts are stored and shown before the outputs are recorded.
            store.setWorkerItemCounts(instance.id, outcome.counts)
            onState(WorkflowExecutionState.WorkerItemsChanged(instance.id, outcome.counts))
            // Without a message, the status name such as FAILED is used as the message.
            val message = outcome.message ?: outcome.status.name
            // A stopped or failed run records its finished items' outputs too, so a retry can reuse them.
            val recordOutputs = { error: String? ->
                store.recordWorkerRun(
                    instance, schema, outputDirectory,
                    error = error,
                    inputs = inputAvailability,
                    outputValidation = outcome.outputValidation,
                    items = outcome.counts,
                    debugArtifacts = outcome.debugArtifactManifest,
                )
            }
            // SUCCEEDED and PARTIAL_SUCCESS return success. CANCELLED and FAILED or BLOCKED return
            // failures after updating the manifest.
            return when (outcome.status) {
                ItemOutcome.SUCCEEDED, ItemOutcome.PARTIAL_SUCCESS -> {
                    val partial = outcome.status == ItemOutcome.PARTIAL_SUCCESS
                    // A full success records outputs with no error. A partial one records the
                    // message as the error.
                    recordOutputs(message.takeIf { partial })
                    onState(
                        if (partial) {
                            // The partial state lists each failed item by display key, with an
                            // empty error when it has none.
                            WorkflowExecutionState.WorkerPartialSuccess(
                                instance.id,
                                message,
                                outcome.itemStates.filter { it.status == WorkerItemStatus.FAILED }
                                    .map { WorkerItemFailure(it.displayKey, it.error.orEmpty()) },
                            )
                        } else {
                            // Completion is labelled "items".
                            WorkflowExecutionState.WorkerCompleted(instance.id, "items")
                        },
                    )
                    Result.success(Unit)
                }
                // A stopped run records outputs only when output validation exists, then marks the
                // worker cancelled.
                ItemOutcome.CANCELLED -> {
                    outcome.outputValidation?.let { recordOutputs(message) }
                    store.cancelWorker(instance.id)
                    Result.failure(WorkerCancelledException(instance.id, message))
                }
                // FAILED and BLOCKED are handled alike: outputs recorded when validated, the
                // worker failed, and a failure without a cause.
                ItemOutcome.FAILED, ItemOutcome.BLOCKED -> {
                    outcome.outputValidation?.let { recordOutputs(message) }
                    store.failWorker(instance.id, message)
                    onState(WorkflowExecutionState.WorkerFailed(instance.id, message))
                    Result.failure(WorkerExecutionException(message, null))
                }
            }
        } catch (exception: CancellationException) {
            // Reached when no outcome was captured; the worker is marked cancelled and the
            // cancellation is rethrown.
            terminalStatus = "CANCELLED"
            store.cancelWorker(instance.id)
            throw exception
        } finally {
            // Runs on every exit path; errors from finalization are swallowed.
            runCatching { executor.finalizeWorkerRun(instance, workflow, folder, terminalStatus) }
        }
    }

    private suspend fun runTaggedWorker(
        executor: WorkerExecutor2,
        instance: WorkerInstance,
        workflow: Workflow,
        outputDirectory: File,
        state: WorkerExecutionState,
        folder: FolderExecutionContext,
        runId: String,
        runStore: WorkflowRunManifestStore,
        workerInfo: WorkerType?,
        inputAvailability: Map<String, InputAvailability>,
        warning: String?,
        startedAtNs: Long,
        onState: (WorkflowExecutionState) -> Unit,
        workerFailedEvent: Ref.ObjectRef<WorkflowEvent.WorkerFailed?>,
        cancelled: Ref.BooleanRef,
    ) {
        // The start time is converted from the monotonic start: wall-clock now minus the elapsed
        // nanoseconds in milliseconds. A start 2,000,000,000 ns ago gives currentTimeMillis minus
        // 2000. A null warning is passed as an empty string.
        RunWorkflowLambda(
            executor, instance, workflow, outputDirectory, state, folder, this, warning ?: "", runStore,
            workerInfo, inputAvailability, runId, System.currentTimeMillis() - (System.nanoTime() - startedAtNs) / 1_000_000,
            onState, workerFailedEvent, cancelled,
        )()
    }

    /** Hands a worker event to [onState] as the matching execution state. */
    internal fun emitWorkerEvent(event: WorkflowEvent, onState: (WorkflowExecutionState) -> Unit) {
        // Started becomes Running, and Completed becomes WorkerCompleted labelled "files". Partial
        // success lists the failed file names with their errors. Cancelled becomes WorkerFailed
        // with "Cancelled"; any other event is not forwarded.
        val state = when (event) {
            is WorkflowEvent.WorkerStarted -> WorkflowExecutionState.Running(event.workerId)
            is WorkflowEvent.WorkerCompleted -> WorkflowExecutionState.WorkerCompleted(event.workerId, "files")
            is WorkflowEvent.WorkerPartialSuccess -> WorkflowExecutionState.WorkerPartialSuccess(
                event.workerId,
                event.warning,
                event.failures.map { WorkerItemFailure(it.fileName, it.error) },
            )
            is WorkflowEvent.WorkerFailed -> WorkflowExecutionState.WorkerFailed(event.workerId, event.error)
            is WorkflowEvent.WorkerCancelled -> WorkflowExecutionState.WorkerFailed(event.workerId, "Cancelled")
            else -> null
        }
        state?.let(onState)
    }

    // The outcome tracked is EVALUATOR_FAILED whatever the reason the route did not select a path.
    internal fun recordRouteEvaluated(workflow: Workflow, route: WorkflowControl.Route) {
        analytics.track(
            AnalyticsEvent.ROUTE_EVALUATED,
            AnalyticsEventFactory.routeEvaluationProperties(
                workflow = workflow,
                controlType = if (route.paths.size == 2) "condition" else "route",
                source = route.decisionSource,
                outcome = com.quameren.desktop.analytics.RouteOutcome.EVALUATOR_FAILED,
            ),
        )
    }

    // The code is used both as the exception code and as the decision's reason code, with the
    // route id as detail.
    internal fun buildFailure(routeId: String, code: String, message: String): ExecutionDecision =
        ExecutionDecision.Blocked(
            error = DetailedBuilderException(code = code, detail = routeId, message = message),
            reasonCode = code,
            safeDetail = message,
        )

    /** Replaces the run folder and project folder in [message] with placeholders. */
    internal fun redactRunPaths(message: String, context: FolderExecutionContext): String =
        message
            .replace(context.workspaceDir.absolutePath, "<run>")
            .replace(context.projectRoot.absolutePath, "<project>")

    // Builds, for example, "Worker 'Resize' runs without optional inputs: image (from Loader),
    // mask (from m1)". An upstream id with no worker is shown as the id itself.
    internal fun describeUnavailableInputs(
        workflow: Workflow,
        instance: WorkerInstance,
        dependencies: List<SchedulerDependency>,
    ): String =
        dependencies.joinToString(
            prefix = "Worker '${instance.effectiveDisplayName}' runs without optional inputs: ",
        ) { dependency ->
            val upstream = workflow.workers.firstOrNull { it.id == dependency.workerId }?.effectiveDisplayName ?: dependency.workerId
            "${dependency.inputPortId} (from $upstream)"
        }

    // Bound inputs are described in the same wording as unavailable ones.
    private fun describeBoundInputs(workflow: Workflow, instance: WorkerInstance, dependencies: List<SchedulerDependency>): String =
        describeUnavailableInputs(workflow, instance, dependencies)

    /** The scheduler's dependencies come from the workflow's own links, so binding leaves it as it is. */
    private fun bindWorkerInputs(workflow: Workflow, workerId: String, dependencies: List<SchedulerDependency>): Workflow =
        workflow

    // Input resolution before a scheduled launch is the same check as validateInputs.
    private fun resolveWorkerInputs(workflow: Workflow, instance: WorkerInstance, folder: FolderExecutionContext): InputValidation =
        validateInputs(workflow, instance, folder)

    /** The outcome of resolving a worker's inputs before launch. */
    internal data class InputValidation(
        val availability: Map<String, InputAvailability>,
        val issues: List<WorkflowInputResolutionIssue>,
    )

    /** Resolves every input port of [instance] and reports the required-input and cardinality issues. */
    internal fun validateInputs(workflow: Workflow, instance: WorkerInstance, context: FolderExecutionContext): InputValidation {
        // A worker type with no schema yields no availability and no issues, so its launch is
        // Ready.
        val schema = workerTypeRegistry.find(instance.workerTypeId)?.schema
            ?: return InputValidation(emptyMap(), emptyList())
        // A new resolver is made for each call, sharing only the runner's version resolver.
        val resolver = InputResolver(pinnedArtifactLookup = versionResolver)
        // Inputs resolve against the project root, the run folder and the context's runtime
        // selection.
        val resolved = resolver.resolveInputs(
            instance = instance,
            workflow = workflow,
            schema = schema,
            userBaseDir = context.projectRoot,
            runFolder = context.workspaceDir,
            selection = context.runtimeInputSelection,
        )
        // A port is AVAILABLE when at least one artifact resolved for it, and MISSING otherwise.
        val availability = schema.effectiveInputPorts().associate { port ->
            port.id to if (resolved.artifacts(port.id).isNotEmpty()) InputAvailability.AVAILABLE else InputAvailability.MISSING
        }
        // Issues come from a separate validation pass with the same arguments as resolution.
        val issues = resolver.validateInputs(
            instance = instance,
            workflow = workflow,
            schema = schema,
            userBaseDir = context.projectRoot,
            runFolder = context.workspaceDir,
            selection = context.runtimeInputSelection,
        )
        // Callers treat an empty issue list as ready to launch.
        return InputValidation(availability, issues)
    }

    // Blank or null parts are dropped. ("a", " ") gives "a", ("a", "b") gives "a; b", and two
    // blanks give null.
    internal fun joinMessages(first: String?, second: String?): String? =
        listOfNotNull(first?.takeIf { it.isNotBlank() }, second?.takeIf { it.isNotBlank() })
            .joinToString("; ")
            .ifEmpty { null }

    /** Records the scheduler's events on the run manifest. */
    private class ManifestEventSink(
        private val session: WorkflowRunManifestStore,
        private val failures: MutableMap<String, Throwable>,
        private val context: FolderExecutionContext,
        private val runner: WorkflowRunner,
        private val onState: (WorkflowExecutionState) -> Unit,
        private val loggerContext: UiLoggerContext,
    ) : SchedulerCallbacks {
        /**
         * The reporter shares this sink's failure map, so failures stored at launch planning reach
         * the blocked report.
         */
        private val reporter = WorkflowEventReporter(session, failures, context, runner, onState, loggerContext)

        /**
         * The inputName argument becomes the block's reason text.
         */
        override suspend fun updateInputAvailability(
            controlId: String,
            inputName: String,
            availabilityByInput: Map<String, InputAvailability>,
        ) = reporter.onInputAvailabilityReported(controlId, inputName, availabilityByInput)

        /**
         * Only the scheduler's blocked worker ids are passed on, with "Scheduler deadlock" when
         * the error has no message.
         */
        override suspend fun onDeadlock(error: SchedulerDeadlockException) =
            reporter.onPendingStateReported(PendingStateException(error.blockedWorkerIds, message = error.message ?: "Scheduler deadlock"))

        /**
         * Dispatching a route path records nothing.
         */
        override suspend fun onRouteDispatched(controlId: String, workerId: String, pathLabel: String) = Unit

        /**
         * completedStepIds is passed on as the node list, which appears on the control as
         * "Affected nodes".
         */
        override suspend fun onRouteRunFinished(
            workerId: String,
            state: ItemRunState,
            pathLabel: String,
            status: RoutePathRunStatus,
            completedStepIds: List<String>,
        ) {
            // NOT_SELECTED results are skipped here, because runWorkers marks those workers after
            // scheduling ends.
            if (state == ItemRunState.NOT_SELECTED) return
            // Other states complete the control with the path label as its diagnostic key.
            reporter.onRoutePathStatusChanged(workerId, state, pathLabel, status, completedStepIds)
        }
    }
}

