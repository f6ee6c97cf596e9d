package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsReporter
import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerDisplayInfo
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.workerplugin.sdk.WorkflowEvent
import java.io.File
import kotlin.jvm.internal.Ref
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.analytics.AnalyticsEventFactory
import com.quameren.desktop.analytics.RouteOutcome
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteDecisionSummary
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.controlflow.ConditionEvaluator
import com.quameren.desktop.domain.usecases.builder.controlflow.ExecutionContext2
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecord
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecorder
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluation
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteSourceState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

internal class WorkflowRunner(
    private val analytics: AnalyticsReporter,
    private val workerRunGate: WorkerRunGate,
    private val runOutputs: WorkflowRunOutputGateway,
    private val orchestrationAttempts: WorkflowOrchestrationAttemptGateway,
    private val interactions: WorkflowWorkerInteractionGateway,
    private val runFiles: WorkflowRunFileGateway,
    private val orchestrationLifecycle: WorkflowOrchestrationLifecycleService,
    private val fileAccess: FileAccess,
    private val authenticationDiagnostics: AuthenticationDiagnosticsService,
    private val workerAssets: WorkerAssetRunProjectionService,
    private val diagnostics: FolderRunDiagnosticsService,
    private val inputResolver: WorkflowInputResolver,
    private val executionSupport: WorkflowExecutionSupport,
    private val enforcement: WorkflowEnforcementService,
    private val workerRuntimeAvailability: WorkerRuntimeAvailability,
    private val providerInfrastructureGateway: ProviderInfrastructureGateway = LocalProviderInfrastructureGateway(),
) {
    // Runs a single worker with its display name attached as a logging tag.
    private fun taggedWorkerRun(
        workerInfo: WorkerDisplayInfo?,
        instance: WorkerInstance,
        executor: WorkerExecutor2,
        workflow: Workflow,
        outputDirectory: File,
        state: WorkerExecutionState,
        folder: FolderExecutionContext,
        runId: String,
        runStore: WorkflowRunStore,
        inputAvailability: Map<String, InputAvailability>,
        warning: String?,
        startedAtNs: Long,
        onState: (WorkflowExecutionState) -> Unit,
        workerFailedEvent: Ref.ObjectRef<WorkflowEvent.WorkerFailed>,
        sawFailure: Ref.BooleanRef,
    ): suspend () -> Unit = {
        val displayName = workerInfo?.displayName ?: instance.effectiveDisplayName
        runWithTags(displayName) {
            // Running inside runWithTags puts the worker's display name on its log output, falling
            // back to the instance's effective display name.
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
    ): suspend (String, List<ResolvedWorkerInput>) -> ScheduledWorkerPreparation = { workerId, inputs ->
        val worker = instances.getValue(workerId)
        val dependencies = inputs.map { it.dependency }
        val boundWorkflow = bindWorkerInputs(workflow, workerId, dependencies)
        val warning = inputs.takeIf { it.isNotEmpty() }?.let {
            // With no bound inputs the warning stays null.
            describeBoundInputs(workflow, worker, dependencies)
        }
        val resolvedInputs = inputs.associate { it.dependency.key to it.availability }
        val resolution = resolveWorkerInputs(boundWorkflow, worker, folder)
        val inputAvailability = resolution.inputAvailability + resolvedInputs
        if (resolution.issues.isEmpty()) {
            // Launch is ready only with no issues. In the merged availability, entries from the
            // bound upstream inputs replace same-key entries from resolveWorkerInputs.
            ScheduledWorkerPreparation.ReadyLaunch(
                ScheduledWorkerLaunch(
                    workflow = boundWorkflow,
                    warning = warning,
                    inputAvailability = inputAvailability,
                ),
            )
        } else {
            // All validation issues are joined into one message, e.g. two issues give "a; b",
            // which becomes the error and the analytics message.
            val message = resolution.issues.joinToString("; ") { it.message }
            val failure = BuilderException(message)
            // This overwrites any earlier failure recorded for the same worker id.
            failures[workerId] = failure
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
            // The merged input availability is kept on failure too, so the caller still sees which
            // inputs resolved.
            ScheduledWorkerPreparation.FailedLaunch(failure, message, inputAvailability)
        }
    }

    // Runs a prepared worker and maps its recorded run status onto the scheduling outcome.
    private fun runScheduledWorkerLaunch(
        folder: FolderExecutionContext,
        runStore: WorkflowRunStore,
        instances: Map<String, WorkerInstance>,
        states: Map<String, WorkerExecutionState>,
        onState: (WorkflowExecutionState) -> Unit,
        manifestStore: WorkflowRunManifestStore?,
        runId: String,
    ): suspend (String, ScheduledWorkerLaunch) -> ScheduledWorkerOutcome = { workerId, launch ->
        val workerFolder = folder.copy(runtimeInputSelection = launch.runtimeInputSelection)
        val result = workerRunGate.run {
            // Every scheduled worker goes through workerRunGate, so any limit the gate applies
            // covers all launches from this runner.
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
        val status = runStore.currentRun().workerStates
            .firstOrNull { it.workerId == workerId }
            ?.status
            ?.let { WorkerOutcomeStatus.fromRunStatus(it) }
            ?: if (result.isSuccess) WorkerOutcomeStatus.SUCCEEDED else WorkerOutcomeStatus.FAILED
        val outcome = when {
            // A thrown failure from the run wins over any recorded status. The status itself comes
            // from the run store's entry for this worker, and from the result only when the store
            // has none.
            result.isFailure -> result
            // A worker the store marks cancelled becomes a failure even if runWorker returned
            // success, so the scheduler does not treat it as having produced output.
            status == WorkerOutcomeStatus.CANCELLED -> Result.failure(
                WorkerCancelledException(workerId, "Worker $workerId cancelled execution"),
            )
            // Only SUCCEEDED and PARTIAL_SUCCESS let a successful result through; every other
            // recorded status is turned into a failure.
            setOf(WorkerOutcomeStatus.SUCCEEDED, WorkerOutcomeStatus.PARTIAL_SUCCESS).contains(status) -> result
            else -> Result.failure(
                BuilderException("Worker $workerId ended in $status without a successful output barrier."),
            )
        }
        ScheduledWorkerOutcome(status, outcome)
    }

    private class WorkflowEventReporter(
        private val store: WorkflowRunManifestStore,
        private val failures: MutableMap<String, Throwable>,
        private val context: FolderExecutionContext,
        private val runner: WorkflowRunner,
        private val onExecutionState: (WorkflowExecutionState) -> Unit,
        private val loggerContext: UiLoggerContext
    ) : RunEventListener {
        override suspend fun onWorkerLaunched(workerId: String) = store.markControlEvaluating(workerId)

        override suspend fun onInputAvailabilityReported(
            workerId: String,
            reason: String,
            availability: Map<String, InputAvailability>
        ) {
            // The block is stored before the event is published, so the manifest already shows it
            // when listeners react.
            store.blockWorker(workerId, reason, availability)
            // remove() consumes the stored failure, so it is reported once; a blocked worker with
            // no recorded failure is published as a cancellation instead.
            val event = failures.remove(workerId)?.let { failure -> WorkflowEvent.WorkerFailed(workerId, reason, failure) }
                ?: WorkflowEvent.WorkerCancelled(workerId)
            context.eventBus.publish(event)
            runner.emitWorkerEvent(event, onExecutionState)
            loggerContext.logger.warn("Blocking worker $workerId: $reason")
        }

        /**
         * This only logs; the run manifest is not changed for this state.
         */
        override fun onWorkerStateChanged(workerId: String, state: ItemRunState) {
            loggerContext.logger.warn(
                "Worker $workerId ended ${state.name.lowercase()}, but every downstream dependency is optional; continuing workflow."
            )
        }

        override suspend fun onPendingStateReported(state: PendingStateException) {
            // Workers and controls still pending share one message, falling back to "Scheduler
            // deadlock" when the exception has none.
            state.pendingWorkerIds.forEach { workerId ->
                store.blockWorker(workerId, state.message ?: "Scheduler deadlock")
            }
            state.pendingControlIds.forEach { controlId ->
                store.blockControl(controlId, "SCHEDULER_DEADLOCK", state.message ?: "Scheduler deadlock")
            }
        }

        override suspend fun onControlStarted(controlId: String, routeId: String, workerId: String) {
            store.blockRouteControl(controlId, routeId, workerId)
            loggerContext.logger.warn("Blocking Route $controlId: $workerId")
        }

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
            // Any state other than SUCCEEDED or CANCELLED, failure included, closes the control as
            // BLOCKED.
            val terminalState = when (state) {
                ItemRunState.SUCCEEDED -> ControlRunStatus.SUCCEEDED
                ItemRunState.CANCELLED -> ControlRunStatus.CANCELLED
                else -> ControlRunStatus.BLOCKED
            }
            // Code and reason stay null when no nodes were skipped, so completeControl then
            // receives no diagnostic for the path.
            val code = skippedNodeIds.takeIf { it.isNotEmpty() }?.let { "SELECTED_PATH_${pathStatus.name}" }
            // Only the first 10 skipped ids are listed; with 12 skipped nodes, the last two are
            // left out of the reason.
            val reason = skippedNodeIds.takeIf { it.isNotEmpty() }?.let {
                "Affected nodes: ${it.take(10).joinToString()}"
            }
            store.completeControl(workerId, terminalState, diagnosticKey, pathStatus, code, reason)
        }

        override suspend fun onRouteSelected(workerId: String, routeId: String, pathId: String) {
            store.markWorkerNotSelected(workerId, "Route $routeId did not select path $pathId")
        }

        override suspend fun onWorkerFinished(workerId: String, routeId: String, pathId: String) {
            store.markControlNotSelected(workerId, "Route $routeId did not select path $pathId")
        }
    }



    internal class RouteEvaluationCoroutine(
        private val workflow: Workflow,
        private val recorder: RouteDecisionRecorder,
        private val runner: WorkflowRunner,
        private val context: FolderExecutionContext,
        private val executionContext: ExecutionContext2,
        private val conditionEvaluator: ConditionEvaluator,
        private val store: WorkflowRunManifestStore,
    ) {
        /**
         * Resolves the route's source, evaluates it and returns a decision. Rule violations,
         * sources that are not ready, producer or execution failures, invalid contracts, timeouts
         * and other exceptions become blocked or failed decisions. Only cancellation escapes.
         */
        suspend fun evaluateRoute(routeId: String): ExecutionDecision {
            // The lookup runs before the try. An unknown routeId throws NoSuchElementException to
            // the caller rather than producing a Blocked decision.
            val route = workflow.controls
                .filterIsInstance<WorkflowControl.Route>()
                .first { it.id == routeId }

            return try {
                // Safety limits: 30 s for the source producer to become ready, 2 s for the evaluator.
                val sourceState = withTimeout(30_000L) {
                    // Each evaluation starts with an empty memory map, so nothing is shared
                    // between route evaluations.
                    executionContext.inspectRouteSource(memory = hashMapOf(), route = route)
                }
                when (sourceState) {
                    is RouteSourceState.Ready -> {
                        val evaluation = withTimeout(2_000L) {
                            conditionEvaluator.evaluateRoute(route, sourceState.source)
                        }
                        when (evaluation) {
                            is RouteEvaluation.RouteRuleViolation -> {
                                // Routes with exactly two paths are reported as "condition" and
                                // all others as "route". The same rule applies in the Matched
                                // branch.
                                runner.analytics.track(
                                    AnalyticsEvent.ROUTE_EVALUATED,
                                    AnalyticsEventFactory.routeEvaluationProperties(
                                        workflow = workflow,
                                        controlType = if (route.paths.size == 2) "condition" else "route",
                                        source = route.decisionSource,
                                        outcome = RouteOutcome.EVALUATOR_FAILED,
                                    ),
                                )
                                ExecutionDecision.Blocked(
                                    error = DetailedBuilderException(
                                        controlId = routeId,
                                        code = evaluation.rule.name,
                                        message = evaluation.message,
                                    ),
                                    code = evaluation.rule.name,
                                    message = evaluation.message,
                                )
                            }
                            is RouteEvaluation.Matched -> {
                                // Only a WorkerOutput source names a producer. For other sources,
                                // or a worker missing from workerStates, producerStatus is null.
                                val workerId = (route.decisionSource as? RouteDecisionSource.WorkerOutput)?.ref?.workerId
                                val producerStatus = workerId?.let { producer ->
                                    store.f().workerStates.firstOrNull { it.workerId == producer }?.status?.name
                                }
                                val record = recorder.createRecord(
                                    route = route,
                                    source = sourceState.source,
                                    evaluation = evaluation,
                                    decidedAtMillis = System.currentTimeMillis(),
                                    producerStatus = producerStatus,
                                )
                                // The record is written to the store on the IO dispatcher before
                                // the Decided result is returned. If the coroutine is cancelled,
                                // the blocking write's thread is interrupted. The returned summary
                                // is discarded.
                                runInterruptible(Dispatchers.IO) { summarizeRecord(store, record) }
                                runner.analytics.track(
                                    AnalyticsEvent.ROUTE_EVALUATED,
                                    AnalyticsEventFactory.routeEvaluationProperties(
                                        workflow = workflow,
                                        controlType = if (route.paths.size == 2) "condition" else "route",
                                        source = route.decisionSource,
                                        outcome = RouteOutcome.SELECTED,
                                    ),
                                )
                                ExecutionDecision.Decided(evaluation.selectedPathId)
                            }
                        }
                    }
                    is RouteSourceState.SourceNotReady -> {
                        // Every non-selected outcome still records a route evaluation before
                        // returning Blocked or a failure.
                        runner.recordRouteEvaluated(workflow, route)
                        ExecutionDecision.Blocked(
                            error = DetailedBuilderException(
                                controlId = routeId,
                                code = "ROUTE_SOURCE_NOT_READY",
                                message = "Route source producer did not become ready.",
                            ),
                            code = "ROUTE_SOURCE_NOT_READY",
                            message = "Route source producer did not become ready.",
                        )
                    }
                    is RouteSourceState.ProducerFailed -> {
                        runner.recordRouteEvaluated(workflow, route)
                        runner.buildFailure(routeId, sourceState.code, runner.redactRunPaths(sourceState.message, context))
                    }
                    is RouteSourceState.ExecutionFailed -> {
                        runner.recordRouteEvaluated(workflow, route)
                        runner.buildFailure(routeId, sourceState.code, runner.redactRunPaths(sourceState.message, context))
                    }
                    is RouteSourceState.InvalidContract -> {
                        runner.recordRouteEvaluated(workflow, route)
                        // All contract violations are joined with "; " into a single failure
                        // message.
                        runner.buildFailure(routeId, "INVALID_CONTRACT", sourceState.violations.joinToString("; "))
                    }
                    is RouteSourceState.InvalidStructuredContract -> {
                        runner.recordRouteEvaluated(workflow, route)
                        runner.buildFailure(routeId, "INVALID_STRUCTURED_CONTRACT", sourceState.violations.joinToString("; "))
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // This catch must stay ahead of the CancellationException catch. If it were moved
                // below, a timeout from either withTimeout would be rethrown as cancellation
                // instead of blocking the route.
                runner.recordRouteEvaluated(workflow, route)
                runner.buildFailure(
                    routeId,
                    "ROUTE_EVALUATION_TIMEOUT",
                    "Route source inspection or evaluation exceeded its safety timeout.",
                )
            } catch (exception: CancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException and is
                // handled above. Any other cancellation is rethrown so the caller's coroutine
                // still stops and is never turned into a Blocked decision.
                throw exception
            } catch (exception: Exception) {
                runner.recordRouteEvaluated(workflow, route)
                // Exceptions without a message fall back to a fixed text. Run paths are redacted
                // before the text reaches the decision.
                val message = runner.redactRunPaths(exception.message ?: "Route evaluation failed.", context)
                ExecutionDecision.Blocked(
                    error = DetailedBuilderException(
                        controlId = routeId,
                        code = "ROUTE_EVALUATION_FAILED",
                        message = message,
                    ),
                    code = "ROUTE_EVALUATION_FAILED",
                    message = message,
                )
            }
        }

        private fun summarizeRecord(store: WorkflowRunManifestStore, record: RouteDecisionRecord): RouteDecisionSummary =
            store.recordRouteDecision(record)
    }

    internal class WorkerInputsCoroutine(
        private val workerInstances: Map<String, WorkerInstance>,
        private val runner: WorkflowRunner,
        private val workflow: Workflow,
        private val context: FolderExecutionContext,
        private val blockedRoutes: MutableMap<String, Throwable>,
    ) {
        suspend fun buildWorkerResult(
            routeId: String,
            inputs: List<UnavailableDependency>,
            runParameters: RuntimeInputSelection,
        ): LaunchState {
            // Throws if no worker instance is registered under routeId.
            val instance = workerInstances.getValue(routeId)
            // The dependency warning is only built when at least one input is unavailable.
            val warning = if (inputs.isEmpty()) {
                null
            } else {
                runner.describeUnavailableInputs(workflow, instance, inputs.map(UnavailableDependency::dependency))
            }
            val inputAvailability = inputs.associate { it.dependency.inputId to it.availability }
            val inputValidation = runner.validateInputs(
                workflow,
                instance,
                context.copy(runtimeInputSelection = runParameters),
            )
            // On duplicate input ids the right-hand map wins. Availability from unavailable
            // dependencies overrides what validation reported for the same input.
            val mergedAvailability = inputValidation.availability + inputAvailability
            // Launch is ready only when validation reports no issues. Unavailable dependencies
            // alone add a warning but do not block.
            return if (inputValidation.issues.isEmpty()) {
                LaunchState.ReadyLaunch(
                    scheduledLaunch = ScheduledWorkerLaunch(
                        workflow = workflow,
                        dependencyWarning = warning,
                        inputAvailability = mergedAvailability,
                        runParameters = runParameters,
                    ),
                )
            } else {
                // Issue messages are joined with "; " into a single failure message.
                val message = inputValidation.issues.joinToString("; ", transform = ::describeIssue)
                val failure = BuilderException(message)
                // A later failure for the same routeId replaces the earlier entry. Only the most
                // recent failure is kept.
                blockedRoutes[routeId] = failure
                LaunchState.BlockedWorkerLaunch(
                    failure = failure,
                    message = message,
                    inputAvailability = mergedAvailability,
                )
            }
        }

        private fun describeIssue(issue: WorkflowInputResolutionIssue): String =
            issue.message
    }

    internal class RunManifestFunction(
        private val receiver: WorkflowRunManifestStore,
    ) : () -> WorkflowRunManifest {
        /**
         * Reads the store's manifest on every invocation, so callers see the value current at call
         * time.
         */
        override fun invoke(): WorkflowRunManifest = receiver.f()
    }

}
